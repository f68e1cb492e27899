/*
 * Sorts rules by target label lowercased with Spanish, and compareValues then compares raw
 * character codes.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Spanish

private class RulesLabelComparator : Comparator<Rule> {
    override fun compare(left: Rule, right: Rule): Int =
        compareValues(left.target.label.lowercase(Spanish), right.target.label.lowercase(Spanish))
}
