/*
 * Compares launcher activities by the text of their labels, using a Collator for the default
 * locale, so a sort follows that locale's rules rather than raw character codes.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import java.text.Collator

/**
 * Orders activities by label in the order of the current locale.
 */
class ActivityInfoComparator : Comparator<LauncherActivityInfo> {
    val collator: Collator = Collator.getInstance()

    override fun compare(a: LauncherActivityInfo, b: LauncherActivityInfo): Int {
        return collator.compare(a.label.toString(), b.label.toString())
    }
}
