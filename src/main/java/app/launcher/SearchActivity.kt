/*
 * Hosts a SearchFragment over the whole window content; the fragment does all the listing and
 * searching, and the activity only attaches it on first creation.
 */
package app.launcher

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class SearchActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, SearchFragment())
                .commit()
        }
    }
}
