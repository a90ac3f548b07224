/*
 * Lets a LinearLayout's position be read and set as a fraction of the display size instead of in
 * pixels. Each accessor fetches the display size through the hosting activity's window manager on
 * every call, with nothing cached, then divides or multiplies the view's x or y by it.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity

/**
 * A LinearLayout whose position can be read and set as a fraction of the screen size.
 */
class SlidingLinearLayout: LinearLayout {
    companion object {
        private val TAG = SlidingLinearLayout::class.java.name
    }

    constructor(context: Context): super(context) {}
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {}


    var xFraction: Float
        get() {
            val size = Point()
            (this.context as androidx.fragment.app.FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val width = size.x
            // A zero width reads as 0 rather than dividing by zero; x of 270 on a 1080-wide
            // display gives 0.25.
            return if (width == 0) 0f else x / width
        }
        set(fraction) {
            val size = Point()
            (this.context as androidx.fragment.app.FragmentActivity)
                .windowManager.defaultDisplay.getSize(size)
            val width = size.x
            // Setting 0.5 on a 1080-wide display puts x at 540; the cast above throws if the
            // context is not a FragmentActivity.
            x = if (width > 0) fraction * width else 0f
        }

    var yFraction: Float
        get() {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val height = size.y
            return if (height == 0) 0f else y / height
        }
        set(fraction) {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val height = size.y
            y = if (height > 0) fraction * height else 0f
        }
}
