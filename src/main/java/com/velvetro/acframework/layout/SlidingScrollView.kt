/*
 * Applies the same fraction-of-display positioning to a ScrollView: x and y are converted against
 * the display size fetched through the context, which must be a FragmentActivity or the cast
 * throws.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.widget.ScrollView

import androidx.fragment.app.FragmentActivity

/**
 * A ScrollView whose position can be read and set as a fraction of the screen size.
 */
class SlidingScrollView: ScrollView {
    companion object {
        private val TAG = SlidingScrollView::class.java.name
    }

    constructor(context: Context): super(context) {}
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {}


    var xFraction: Float
        get() {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val width = size.x
            // x is the view's left plus its translation, so the fraction includes any offset
            // already applied.
            return if (width == 0) 0f else x / width
        }
        set(fraction) {
            val size = Point()
            (this.context as FragmentActivity).windowManager.defaultDisplay.getSize(size)
            val width = size.x
            // Fractions are not clamped: -1.0 places the view one full display width left of zero.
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
            // As in the x setter, a display height of 0 forces y to 0 instead of scaling.
            y = if (height > 0) fraction * height else 0f
        }
}
