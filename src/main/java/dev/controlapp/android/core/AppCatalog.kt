/*
 * Lists launchable apps that a user may pick as targets and loads app icons by package name. The
 * list leaves out packages the device needs in order to stay usable. selectableApps takes its
 * exclusion set from essentialPackages and turns launcher activities into Target entries sorted
 * for the current locale.
 */
package dev.controlapp.android.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.telecom.TelecomManager
import java.text.Collator

class AppCatalog(private val context: Context) {
    private val packages = context.packageManager

    fun selectableApps(): List<Target> {
        val blocked = essentialPackages()
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val collator = Collator.getInstance()
        // Blocked packages are removed first. An app with several launcher activities then keeps
        // only its first entry.
        return packages.queryIntentActivities(launcherIntent, 0)
            .filterNot { it.activityInfo.packageName in blocked }
            .distinctBy { it.activityInfo.packageName }
            .map { resolved ->
                Target(
                    type = TargetType.APP,
                    identifier = resolved.activityInfo.packageName,
                    label = resolved.loadLabel(packages).toString().ifBlank {
                        // A blank label falls back to the package name, so every entry has
                        // visible, sortable text.
                        resolved.activityInfo.packageName
                    },
                )
            }
            .sortedWith { first, second -> collator.compare(first.label, second.label) }
    }

    fun essentialPackages(): Set<String> {
        val homePackages = packages.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        ).mapTo(mutableSetOf()) { it.activityInfo.packageName }
        val telecom = context.getSystemService(TelecomManager::class.java)
        val telecomPackages = buildList {
            add(context.packageName)
            // This is null when there is no TelecomManager or no default dialer. filterNotNull
            // drops such entries at the end.
            add(telecom?.defaultDialerPackage)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(telecom?.systemDialerPackage)
            }
            add("com.android.settings")
            add("com.android.systemui")
        }
        return homePackages + telecomPackages.filterNotNull()
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    fun icon(packageName: String): Drawable? = try {
        packages.getApplicationIcon(packageName)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}
