/*
 * Orders rules by target label lowercased with Spanish, compared by character codes rather than by
 * collation.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Spanish

private class TodayLabelComparator : Comparator<Rule> {
    override fun compare(left: Rule, right: Rule): Int =
        compareValues(left.target.label.lowercase(Spanish), right.target.label.lowercase(Spanish))
}
