package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.ListRow
import com.google.firebase.analytics.FirebaseAnalytics
import com.kfaraj.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric tests of the search screen on a 1280x720 dp display, with native graphics so icons
 * are really drawn. A LauncherApps shadow records start requests instead of launching anything,
 * and init registers four fake launcher activities before the activity is built, so the
 * SearchFragment sees them in its first listing. Helpers read the fragment's rows as "header:
 * labels" strings, find an app's view by the LauncherActivityInfo in its tag, and collect what the
 * analytics stub logs. The tests cover sorting, leanback filtering, query matching, starting apps,
 * package events and analytics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp", shadows = [SearchActivityTest.RecordingLauncherApps::class])
class SearchActivityTest {
    /** Records what the app asks LauncherApps to start, or throws [failure]. */
    @Implements(LauncherApps::class)
    class RecordingLauncherApps : ShadowLauncherApps() {
        /**
         * Each entry reads "<kind> <package> <user id>", e.g. "main app.cafe 0" for a tap on Café
         * Bar.
         */
        val started = ArrayList<String>()

        /**
         * Once set, every later start request throws it, which is how tests make the system refuse
         * an app.
         */
        var failure: RuntimeException? = null

        @Implementation
        fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) =
            record("main", component, user)

        @Implementation
        override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) =
            record("details", component, user)

        /**
         * The throw comes before the add, so a refused start leaves started unchanged.
         */
        fun record(what: String, component: ComponentName, user: UserHandle) {
            failure?.let { throw it }
            started.add("$what ${component.packageName} ${user.identifier}")
        }
    }

    val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Shadow.extract yields a RecordingLauncherApps because the class's Config registers that
     * shadow for LauncherApps.
     */
    val launcherApps: RecordingLauncherApps = Shadow.extract(context.getSystemService(LauncherApps::class.java))

    /**
     * Builds a LauncherActivityInfo through its hidden constructor, opened by reflection, and
     * registers it with the shadow so the app's activity list includes it. The label comes from
     * nonLocalizedLabel; an icon of 0 leaves the activity without one of its own.
     */
    fun install(label: String, packageName: String, icon: Int = 0): LauncherActivityInfo {
        val info = ActivityInfo()
        info.packageName = packageName
        info.name = label
        info.nonLocalizedLabel = label
        info.icon = icon
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo.packageName = packageName
        val constructor = LauncherActivityInfo::class.java
            .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
        constructor.isAccessible = true
        // The info belongs to the test process's user, whose identifier is 0, which is why
        // recorded starts end in " 0".
        val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())
        val activity = constructor.newInstance(context, internal)
        launcherApps.addActivity(Process.myUserHandle(), activity)
        return activity
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay above controller:
     * setup triggers the first listing, and apps installed later appear only after a package
     * event.
     */
    init {
        // Zoo's icon is a bitmap of the app's own package; the others get the default, adaptive one.
        install("Zoo", context.packageName, R.drawable.ic_settings)
        install("Café Bar", "app.cafe")
        install("Bar Zoo", "app.bar")
        val tv = install("TV", "app.tv").componentName
        // The package manager must know the activity before a filter can be attached to it.
        shadowOf(context.packageManager).addActivityIfNotPresent(tv)
        val leanback = IntentFilter(Intent.ACTION_MAIN)
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        // A leanback launcher filter on TV's activity is what keeps TV out of every result list
        // below.
        shadowOf(context.packageManager).addIntentFilterForActivity(tv, leanback)
    }

    /**
     * setup takes the activity through create, start and resume, so the fragment has listed apps
     * and logged analytics before any test runs.
     */
    val controller = Robolectric.buildActivity(SearchActivity::class.java).setup()

    val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as SearchFragment

    /**
     * Joins each row's header and labels, e.g. "Results: Bar Zoo, Café Bar, Zoo"; an empty row
     * gives "No results: " because joinToString over nothing yields an empty string.
     */
    fun rows() = (0 until fragment.adapter.size()).map {
        val row = fragment.adapter.get(it) as ListRow
        row.headerItem.name + ": " + (0 until row.adapter.size())
            .joinToString { (row.adapter.get(it) as LauncherActivityInfo).label }
    }

    /**
     * Returns the first view, depth-first, whose tag is an app with this label, or null when none
     * matches.
     */
    fun appView(label: String, view: View = controller.get().window.decorView): View? = when {
        (view.tag as? LauncherActivityInfo)?.label == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { appView(label, view.getChildAt(it)) }
        else -> null
    }

    /**
     * The stub logs each call as one message, so this gives lines such as "screen Search".
     */
    fun analytics() = ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).map { it.msg }

    @Test
    fun listsTheAppsWithoutLeanbackActivitySortedByLabel() {
        // Café Bar sorts between Bar Zoo and Zoo. The apps without an icon get the adaptive
        // default with an elevation of 2, while Zoo's own bitmap icon gets none.
        assertEquals("Launcher", fragment.title)
        assertEquals(listOf("Results: Bar Zoo, Café Bar, Zoo"), rows())
        val cafe = appView("Café Bar")!!
        assertEquals("Café Bar", cafe.requireViewById<TextView>(R.id.label).text)
        assertTrue(cafe.requireViewById<View>(R.id.icon).background is AdaptiveIconDrawable)
        assertEquals(2f, cafe.requireViewById<View>(R.id.icon).elevation)
        val zoo = appView("Zoo")!!.requireViewById<View>(R.id.icon)
        assertEquals(R.drawable.ic_settings, shadowOf(zoo.background).createdFromResId)
        assertEquals(0f, zoo.elevation)
    }

    @Test
    fun queryKeepsTheLabelsThatHoldEveryTermIgnoringCaseAndAccents() {
        val editor = controller.get().requireViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor)
        editor.setText("CAFE")
        // The text change takes effect only once work queued on the main looper has run, hence the
        // idle before reading rows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Results: Café Bar"), rows())
        // Both terms must appear, in any order: Café Bar lacks "zoo" and Zoo lacks "bar", so only
        // Bar Zoo is left.
        editor.setText("zoo bar")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Results: Bar Zoo"), rows())
        // Submitting directly updates the rows at once, and with no label holding "tea" the header
        // switches to "No results".
        fragment.onQueryTextSubmit("tea")
        assertEquals(listOf("No results: "), rows())
    }

    @Test
    fun clickStartsTheMainActivityOrToastsWhenRefused() {
        appView("Café Bar")!!.performClick()
        assertEquals(listOf("main app.cafe 0"), launcherApps.started)
        for (failure in listOf(ActivityNotFoundException(), SecurityException())) {
            // Reset so the toast checked below is the one from this pass of the loop, not the
            // previous one.
            ShadowToast.reset()
            launcherApps.failure = failure
            appView("Café Bar")!!.performClick()
            assertEquals(context.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun longPressOpensTheAppDetailsOrToastsWhenRefused() {
        // Long click returns true even when refused, so the app view always consumes it.
        assertTrue(appView("Café Bar")!!.performLongClick())
        assertEquals(listOf("details app.cafe 0"), launcherApps.started)
        launcherApps.failure = SecurityException()
        assertTrue(appView("Café Bar")!!.performLongClick())
        assertEquals(context.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun packageEventsRebuildTheListUntilDestroyed() {
        // install alone changes nothing on screen; only the package event below makes the fragment
        // list the apps again.
        install("Abc", "app.abc")
        launcherApps.notifyPackageAdded("app.abc")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Results: Abc, Bar Zoo, Café Bar, Zoo"), rows())
        controller.pause().stop().destroy()
        // Every rebuild logs a view_search event, so an unchanged log count after destroy shows
        // the package callback no longer runs.
        val logs = analytics().size
        launcherApps.notifyPackageAdded("app.abc")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(logs, analytics().size)
    }

    @Test
    fun resumeReportsTheScreenAndEveryRebuildLogsTheResultCount() {
        // Expected order: the first listing at creation logs 3 results, resuming reports the
        // screen, then "zoo" leaves Zoo and Bar Zoo, so 2.
        fragment.onQueryTextChange("zoo")
        assertEquals(
            listOf(
                "event view_search Bundle[{results=3}]",
                "screen Search",
                "event view_search Bundle[{results=2}]"
            ),
            analytics()
        )
    }

    @Test
    fun unboundAppViewKeepsNoAppAndIgnoresTaps() {
        val presenter = ActivityInfoAdapter(context)
        val holder = presenter.onCreateViewHolder(FrameLayout(context))
        // Binds the very LauncherActivityInfo shown for Zoo, so unbinding must drop that tag and
        // both listeners.
        presenter.onBindViewHolder(holder, appView("Zoo")!!.tag)
        presenter.onUnbindViewHolder(holder)
        assertNull(holder.view.tag)
        assertFalse(holder.view.hasOnClickListeners())
        assertFalse(holder.view.hasOnLongClickListeners())
    }
}
