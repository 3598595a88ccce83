/*
 * Measures a view once, off-screen and without changing its layout, and returns its height in dp.
 * The width is fixed to the full screen width and the height is left free, so the result is the
 * height the content wants at that width.
 */
package com.zennerel.view

import android.app.Activity
import android.view.View

/**
 * One-time measurement of an ad view's natural content height in dp.
 */
object AdViewMeasurer {
    /**
     * Measures [view]'s natural height and returns it in density-independent
     * pixels (dp) — i.e. pixels divided by density.
     *
     * The view is measured with EXACTLY the screen width taken from
     * [activity] as the width constraint and UNSPECIFIED height, so the
     * returned height is its intrinsic/wrap size.
     *
     * This does not touch the view's LayoutParams; it only calls measure()
     * to read measuredHeight.
     *
     * @param activity supplies the display metrics used for the width
     *   constraint and density conversion.
     * @param view the view whose natural height is wanted.
     * @return natural content height in dp.
     */
    @JvmStatic
    fun measureContentHeightDp(activity: Activity, view: View): Double {
        // Constrain width to the screen width (EXACTLY) so the view lays out as
        // it would at full width; let height be UNSPECIFIED for wrap-content.
        val screenWidthPx = activity.resources.displayMetrics.widthPixels
        // The display width in pixels is used as is, with no padding or margins taken off, so a
        // view shown narrower than the screen may need a different height.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            screenWidthPx,
            View.MeasureSpec.EXACTLY,
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED,
        )
        // This sets the view's measured size as a side effect; whatever measures the view next
        // overwrites it.
        view.measure(widthSpec, heightSpec)

        val heightPx = view.measuredHeight
        // A density of 0 or less returns the raw pixel count unchanged.
        val density = activity.resources.displayMetrics.density
        // Guard against a divide-by-zero if metrics are degenerate.
        return if (density > 0f) heightPx / density.toDouble() else heightPx.toDouble()
    }
}
