package app.launcher

import android.content.Intent

/**
 * An entry of the launcher's menu: MenuItemAdapter shows its icon and title, and a tap starts its
 * intent when it has one.
 */
class MenuItem(val title: String, val iconRes: Int, val intent: Intent?)
