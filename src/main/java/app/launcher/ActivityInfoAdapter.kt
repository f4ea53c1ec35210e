/*
 * Renders each LauncherActivityInfo in a leanback row as an icon and a label, and launches it when
 * chosen. The presenter is the one click and long-click listener for every view it binds.
 * onBindViewHolder stores the item in the view's tag, the listeners read it back from there, and
 * onUnbindViewHolder clears it. A click starts the activity's main entry through LauncherApps, and
 * a long press opens its app details screen. If either launch fails, a toast is shown.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.leanback.widget.Presenter
import com.kfaraj.launcher.R
import kotlin.math.roundToInt

class ActivityInfoAdapter(context: Context) : Presenter(), View.OnClickListener,
    View.OnLongClickListener {
    /**
     * Built once from the constructor context and reused for every view holder this presenter
     * creates.
     */
    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * On M and later the typed getSystemService is used; below that the service name is looked up
     * through ContextCompat. A missing entry or null service throws IllegalArgumentException, so
     * launcherApps is never null after construction.
     */
    val launcherApps: LauncherApps = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        context.getSystemService(LauncherApps::class.java)
    } else {
        ContextCompat.getSystemServiceName(context, LauncherApps::class.java)?.let { context.getSystemService(it) }
    } ?: throw IllegalArgumentException()) as LauncherApps

    override fun onCreateViewHolder(viewParent: ViewGroup): ViewHolder {
        // Passing the parent without attaching gives the view the right layout params, while the
        // leanback row adds the view to the parent itself.
        val view = inflater.inflate(R.layout.activity_info, viewParent, false)
        return ActivityViewHolder(view)
    }

    override fun onClick(view: View) {
        // The same listener serves every bound item, so the tag set in onBindViewHolder is the
        // only way to tell which item was clicked.
        val info = view.tag as LauncherActivityInfo
        try {
            // The user handle from the info is passed, so the activity starts in the profile it
            // was listed under. No source bounds and no options bundle are given.
            launcherApps.startMainActivity(info.componentName, info.user, null, null)
        } catch (e: ActivityNotFoundException) {
            // Both exception types show the same message, so to the user a missing activity and a
            // refused launch look the same.
            Toast.makeText(view.context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Toast.makeText(view.context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLongClick(view: View): Boolean {
        val info = view.tag as LauncherActivityInfo
        try {
            launcherApps.startAppDetailsActivity(info.componentName, info.user, null, null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(view.context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Toast.makeText(view.context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }

        // Returning true consumes the long press, so no click is delivered for the same gesture.
        return true
    }

    override fun onBindViewHolder(holder: ViewHolder, any: Any?) {
        val viewHolder = holder as ActivityViewHolder
        val info = any as LauncherActivityInfo
        viewHolder.view.tag = any
        viewHolder.view.setOnClickListener(this)
        viewHolder.view.setOnLongClickListener(this)
        val res = viewHolder.iconView.resources
        // The icon is requested at 1.5 times the screen density. For example, a densityDpi of 320
        // asks for a 480 dpi icon.
        val iconDpi = res.displayMetrics.densityDpi * 1.5f
        var icon = info.getIcon(iconDpi.roundToInt())
        // Replace missing adaptive icon layers with transparent ones
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..(Build.VERSION_CODES.Q - 1)) {
            if (icon is AdaptiveIconDrawable) {
                var background = icon.background
                var foreground = icon.foreground
                if (background == null || foreground == null) {
                    if (background == null) {
                        background = ColorDrawable(Color.TRANSPARENT)
                    }
                    if (foreground == null) {
                        foreground = ColorDrawable(Color.TRANSPARENT)
                    }
                    // A new drawable is built only when a layer was null. Otherwise the original
                    // icon object is kept.
                    icon = AdaptiveIconDrawable(background, foreground)
                }
            }
        }
        // The icon goes into the background, not the image source, and the elevation check below
        // reads it back from there.
        viewHolder.iconView.background = icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (viewHolder.iconView.background is AdaptiveIconDrawable) {
                // This is 2dp in pixels; for example, a density of 2.0 gives 4px. Other icons get
                // 0, so a recycled view does not keep the shadow of an earlier adaptive icon.
                viewHolder.iconView.elevation = 2 * res.displayMetrics.density
            } else {
                viewHolder.iconView.elevation = 0F
            }
        }
        viewHolder.labelView.text = info.label
    }

    /**
     * Clearing the tag and both listeners means a recycled view cannot launch the item it showed
     * before until it is bound again.
     */
    override fun onUnbindViewHolder(holder: ViewHolder) {
        val viewHolder = holder as ActivityViewHolder
        viewHolder.view.tag = null
        viewHolder.view.setOnClickListener(null)
        viewHolder.view.setOnLongClickListener(null)
    }

    /**
     * Both child views are looked up once, when the holder is created. requireViewById throws if
     * the inflated layout lacks R.id.icon or R.id.label.
     */
    class ActivityViewHolder(view: View) :
        ViewHolder(view) {
        val iconView: ImageView = ViewCompat.requireViewById<ImageView>(view, R.id.icon)

        val labelView: TextView = ViewCompat.requireViewById<TextView>(view, R.id.label)
    }
}
