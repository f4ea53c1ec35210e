package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import b.c.e.f
import b.f.s.n0
import com.kfaraj.launcher.R

class MenuItemAdapter : n0(), View.OnClickListener {
    override fun a(viewParent: ViewGroup): a_2 {
        val inflater = LayoutInflater.from(viewParent.context)
        val view = inflater.inflate(R.layout.menu_item, viewParent, false)

        return MenuItemViewHolder(view)
    }

    /**
     * Items with a null intent do nothing on tap. Exceptions from startActivity are not caught
     * here.
     */
    override fun onClick(view: View) {
        val item = view.tag as MenuItem
        val intent = item.intent
        if (intent != null) {
            view.context.startActivity(intent)
        }
    }

    override fun a(holder: a_2, any: Any?) {
        val viewHolder = holder as MenuItemViewHolder
        val item = any as MenuItem
        viewHolder.a.tag = item
        viewHolder.a.setOnClickListener(this)
        viewHolder.iconView.setImageResource(item.iconRes)
        viewHolder.titleView.text = item.title
    }

    /**
     * Clears the tag and listener so an unbound view keeps no MenuItem and ignores taps.
     */
    override fun a(holder: a_2) {
        val viewHolder = holder as MenuItemViewHolder
        viewHolder.a.tag = null
        viewHolder.a.setOnClickListener(null)
    }

    class MenuItemViewHolder(view: View) : a_2(view) {
        val iconView: ImageView = f.a<ImageView>(view, R.id.icon)

        val titleView: TextView = f.a<TextView>(view, R.id.title)
    }
}
