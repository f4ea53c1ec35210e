/*
 * Renders MenuItem objects in a leanback row as an icon and a title, and starts each item's intent
 * when it is clicked. The presenter itself is the shared click listener. onBindViewHolder puts the
 * item in the view's tag, onClick reads it back, and onUnbindViewHolder clears it.
 */
package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.leanback.widget.Presenter
import com.kfaraj.launcher.R

class MenuItemAdapter : Presenter(), View.OnClickListener {
    override fun onCreateViewHolder(viewParent: ViewGroup): ViewHolder {
        // The inflater is taken from the parent's context on each call, so this presenter needs no
        // constructor arguments.
        val inflater = LayoutInflater.from(viewParent.context)
        val view = inflater.inflate(R.layout.menu_item, viewParent, false)

        return MenuItemViewHolder(view)
    }

    override fun onClick(view: View) {
        val item = view.tag as MenuItem
        val intent = item.intent
        // An item with a null intent is still shown and clickable, but clicking it does nothing.
        if (intent != null) {
            view.context.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, any: Any?) {
        val viewHolder = holder as MenuItemViewHolder
        val item = any as MenuItem
        viewHolder.view.tag = item
        viewHolder.view.setOnClickListener(this)
        // iconRes is a drawable resource id, so it is set as the image source here, unlike the
        // activity icons in ActivityInfoAdapter.
        viewHolder.iconView.setImageResource(item.iconRes)
        viewHolder.titleView.text = item.title
    }

    override fun onUnbindViewHolder(holder: ViewHolder) {
        val viewHolder = holder as MenuItemViewHolder
        viewHolder.view.tag = null
        // Removing the listener along with the tag stops a recycled view from reacting to clicks
        // until it is bound again.
        viewHolder.view.setOnClickListener(null)
    }

    class MenuItemViewHolder(view: View) : ViewHolder(view) {
        val iconView: ImageView = ViewCompat.requireViewById<ImageView>(view, R.id.icon)

        val titleView: TextView = ViewCompat.requireViewById<TextView>(view, R.id.title)
    }
}
