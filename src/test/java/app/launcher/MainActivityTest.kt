/*
 * Robolectric tests of the home menu. Each test gets a fresh MainActivity taken through setup,
 * finds the menu entries by walking the view tree for views tagged with a MenuItem, and checks
 * their titles, icons and taps. The last test drives MenuItemAdapter directly to cover an entry
 * without an intent and a view after unbinding.
 */
package app.launcher

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.kfaraj.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first walk, so entries come back in child order; that is what lets the first test
     * expect Search before Settings.
     */
    fun entries(view: View = activity.window.decorView): List<View> = when {
        view.tag is MenuItem -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { entries(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * single throws unless exactly one entry has this title, so a missing or duplicated entry
     * fails the test.
     */
    fun entry(title: String) = entries().single { (it.tag as MenuItem).title == title }

    @Test
    fun startShowsTheMenuEntriesWithIconsAndTitles() {
        val views = entries()
        assertEquals(listOf("Search", "Settings"), views.map { it.requireViewById<TextView>(R.id.title).text })
        assertEquals(
            listOf(R.drawable.ic_search, R.drawable.ic_settings),
            views.map { shadowOf(it.requireViewById<ImageView>(R.id.icon).drawable).createdFromResId }
        )
    }

    @Test
    fun tapStartsTheEntrysIntent() {
        entry("Search").performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees only the start
        // caused by the Settings tap.
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        entry("Settings").performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun entryWithoutIntentDoesNothingAndUnboundViewKeepsNothing() {
        val presenter = MenuItemAdapter()
        // A bare FrameLayout is enough as parent, since the presenter only needs it to inflate the
        // entry view.
        val holder = presenter.onCreateViewHolder(FrameLayout(activity))
        presenter.onBindViewHolder(holder, MenuItem("None", R.drawable.ic_search, null))
        holder.view.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        presenter.onUnbindViewHolder(holder)
        assertNull(holder.view.tag)
        assertFalse(holder.view.hasOnClickListeners())
    }
}
