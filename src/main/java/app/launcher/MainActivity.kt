/*
 * Builds the launcher's home screen as one leanback row, headed by the menu title, that holds a
 * search entry starting SearchActivity and a settings entry opening the system settings.
 * MenuItemAdapter presents each MenuItem, and the row list is handed to a RowsSupportFragment that
 * covers the window content.
 */
package app.launcher

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import com.kfaraj.launcher.R

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val items = ArrayObjectAdapter(MenuItemAdapter())
        items.add(
            MenuItem(
                getString(R.string.search),
                R.drawable.ic_search,
                Intent(this, SearchActivity::class.java)
            )
        )
        items.add(
            MenuItem(
                getString(R.string.settings),
                R.drawable.ic_settings,
                Intent(Settings.ACTION_SETTINGS)
            )
        )
        val rows = ArrayObjectAdapter(ListRowPresenter())
        rows.add(ListRow(HeaderItem(getString(R.string.menu)), items))
        // The rows are built anew on every create, so a recreated screen shows them too.
        val fragment = RowsSupportFragment()
        fragment.adapter = rows
        // replace, not add, removes whatever fragment already sits in the content container, such
        // as one restored after recreation, so two menus never stack.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit()
    }
}
