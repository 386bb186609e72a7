/*
 * Gives an activity's status and navigation bars one light surface colour, so the system can draw
 * dark icons over it.
 */
package com.alremex.smsforwarder

import android.app.Activity
import android.graphics.Color
import android.view.View

object NativeWindowStyle {
    private val surface = Color.rgb(245, 247, 251)

    fun configure(activity: Activity) {
        activity.window.statusBarColor = surface
        activity.window.navigationBarColor = surface
        // The light-bar flags are ORed in, so visibility flags that are already set stay set.
        activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }
}
