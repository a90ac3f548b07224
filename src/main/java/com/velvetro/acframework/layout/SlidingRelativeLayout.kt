/*
 * Gives a RelativeLayout screen-relative coordinates: each property measures the display through
 * the hosting activity's window manager at call time and converts between pixel x or y and a
 * fraction of the display width or height.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.fragment.app.FragmentActivity

/**
 * A RelativeLayout whose position can be read and set as a fraction of the screen size.
 */
class SlidingRelativeLayout: RelativeLayout {
    companion object {
        private val TAG = SlidingRelativeLayout::class.java.name
    }

    constructor(context: Context): super(context) {}
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {}


    var xFraction: Float
        get() {
            val size = Point()
            (this.context as androidx.fragment.app.FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val width = size.x
            // Returns 0 on a zero-width display so the division never runs with a zero divisor.
            return if (width == 0) 0f else x / width
        }
        set(fraction) {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val width = size.x
            x = if (width > 0) fraction * width else 0f
        }

    var yFraction: Float
        get() {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val height = size.y
            // With a 1920-high display, y of 480 reads as 0.25.
            return if (height == 0) 0f else y / height
        }
        set(fraction) {
            val size = Point()
            (this.context as androidx.fragment.app.FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val height = size.y
            // Setting 1.0 moves y to the full display height, 1920 in the example above; a zero
            // height pins y at 0 whatever fraction is given.
            y = if (height > 0) fraction * height else 0f
        }
}
