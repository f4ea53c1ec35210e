/*
 * Lists installed activities that match the search text, as a single leanback results row.
 * refreshResults rebuilds that row from scratch. It runs on creation, on every query change or
 * submit, and on every package callback. In each run it first keeps activities whose package has
 * no leanback launcher entry. It then removes those whose label misses any query term, and sorts
 * the rest. The screen view and each refresh are also logged to Firebase Analytics.
 */
package app.launcher

import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import androidx.core.content.ContextCompat
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import com.kfaraj.launcher.R
import java.text.Collator

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    /**
     * This is the results adapter given to the search fragment, with one ListRow per row. It is
     * cleared and refilled on every refresh.
     */
    lateinit var adapter: ArrayObjectAdapter

    lateinit var launcherApps: LauncherApps

    val callback: LauncherCallback = LauncherCallback()

    /**
     * This is the latest text from the search box. Null or empty means no text filtering.
     */
    var query: String? = null

    override fun onResume() {
        super.onResume()

        val activity = requireActivity()

        val analytics = FirebaseAnalytics.getInstance(activity)
        // The screen name is logged each time the fragment resumes, not only when it is first
        // created.
        analytics.setCurrentScreen(activity, "Search", null)
    }

    fun refreshResults() {
        val context = requireContext()
        val user = Process.myUserHandle()
        val packageManager = context.packageManager
        // Only activities of the current user's profile are listed. A null package means every
        // package is included.
        val activityList = launcherApps.getActivityList(null, user)
        val filteredActivityList = ArrayList<LauncherActivityInfo>()
        // Keep only packages without a leanback launcher activity
        for (activityInfo in activityList) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            val componentName = activityInfo.componentName
            intent.setPackage(componentName.packageName)
            // The intent is limited to the activity's package, so a non-null result means that
            // package has its own leanback launcher entry. The lookup runs once per activity, even
            // when several activities share a package.
            if (packageManager.resolveActivity(intent, 0) == null) {
                filteredActivityList.add(activityInfo)
            }
        }
        // The copy is the one that gets shrunk. filteredActivityList keeps the original indexes,
        // which still match the copy at index i because removals only happen at higher positions
        // first.
        val orderedFilteredActivityList = ArrayList(filteredActivityList)
        val queryString = query
        if (!queryString.isNullOrEmpty()) {
            // Drop every activity whose label does not contain all query terms,
            // ignoring case and accents
            val queryTerms = queryString.split(" ").toTypedArray()
            for (i in (orderedFilteredActivityList.size - 1) downTo 0) {
                val label = filteredActivityList[i].label.toString()
                for (word in queryTerms) {
                    val collator = Collator.getInstance()
                    collator.strength = Collator.PRIMARY
                    val labelLength = label.length
                    val wordLength = word.length
                    var isFound = false
                    // This slides a window the length of the term along the label. For example,
                    // for the label "Café Play" and the term "cafe", the window "Café" at j=0
                    // compares equal and the search stops there.
                    for (j in 0 until labelLength) {
                        val subSequence = if (j + wordLength <= labelLength) {
                            label.substring(j, j + wordLength)
                        } else {
                            break
                        }
                        if (collator.compare(subSequence, word) == 0) {
                            isFound = true
                            break
                        }
                    }

                    if (!isFound) {
                        // The first missing term removes the activity, and the remaining terms are
                        // not checked.
                        orderedFilteredActivityList.removeAt(i)
                        break
                    }
                }
            }
        }

        adapter.clear()
        if (!orderedFilteredActivityList.isEmpty()) {
            // Sorting happens only after filtering, so the comparator runs on the matching
            // activities alone.
            orderedFilteredActivityList.sortWith(ActivityInfoComparator())
            val header = HeaderItem(getString(R.string.results))
            val section = ArrayObjectAdapter(ActivityInfoAdapter(context))
            section.addAll(0, orderedFilteredActivityList)
            adapter.add(ListRow(header, section))
        }

        // After the clear, the adapter is empty here exactly when nothing matched. In that case a
        // single header-only row shows the no-results text.
        if (adapter.size() == 0) {
            val header = HeaderItem(getString(R.string.no_results))
            val section = ArrayObjectAdapter()
            adapter.add(ListRow(header, section))
        }

        val analytics = FirebaseAnalytics.getInstance(context)
        val params = Bundle()
        // The count logged is the number of matching activities, so it is 0 when the no-results
        // row is shown.
        params.putLong("results", orderedFilteredActivityList.size.toLong())
        analytics.logEvent("view_search", params)
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        query = newText
        refreshResults()

        // Returning true marks the text change as handled.
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val context = requireContext()
        // The adapter and launcherApps must be set before refreshResults below, because both are
        // lateinit and are read there.
        adapter = ArrayObjectAdapter(ListRowPresenter())
        launcherApps = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getSystemService(LauncherApps::class.java)
        } else {
            ContextCompat.getSystemServiceName(context, LauncherApps::class.java)?.let { context.getSystemService(it) }
        } ?: throw IllegalArgumentException()) as LauncherApps
        title = getString(R.string.app_name)
        // The search fragment then gets its results from getResultsAdapter and sends text events
        // to the two query methods.
        setSearchResultProvider(this)
        // This is paired with unregisterCallback in onDestroy(). Every package add, remove, change or
        // availability event triggers a full refresh.
        launcherApps.registerCallback(callback)
        refreshResults()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this unregister, the callback would keep calling refreshResults after the
        // fragment is destroyed.
        launcherApps.unregisterCallback(callback)
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return adapter
    }

    /**
     * Submitting behaves exactly like a text change: it stores the text and refreshes.
     */
    override fun onQueryTextSubmit(newText: String?): Boolean {
        query = newText
        refreshResults()

        return true
    }

    /**
     * An inner class, so each callback can call refreshResults on its fragment. Every callback
     * ignores the package names and user it is given and rebuilds the whole list.
     */
    inner class LauncherCallback : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) {
            refreshResults()
        }

        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            refreshResults()
        }

        override fun onPackageChanged(packageName: String, user: UserHandle) {
            refreshResults()
        }

        override fun onPackagesAvailable(
            packageNames: Array<String>,
            user: UserHandle,
            replacing: Boolean
        ) {
            refreshResults()
        }

        override fun onPackagesUnavailable(
            packageNames: Array<String>,
            user: UserHandle,
            replacing: Boolean
        ) {
            refreshResults()
        }
    }
}
