/*
 * Draws a round on/off toggle as a pulsing glow shown only when on, a stroked ring, a filled disc
 * and a centered "On" or "Off" label. updateSizes derives the geometry from the smaller side and
 * runs from both onMeasure and onLayout, caching by size. onLayout then sizes the label and builds
 * the glow gradient, and onDraw only paints from these fields. onPressedStateChanged sets the
 * colours and starts or stops the animator; it is called on construction, on attach and whenever
 * on changes. The parent reads ringOuterRadius after measuring this view.
 */
package net.lanveria.headsupa

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import uk.co.welvavel.common.PressableViewGroup

class OnButton(context: Context, attrs: AttributeSet) :
    PressableViewGroup(context, attrs, 0) {
    private var textPaint = Paint()
    private var generalPaint = Paint()
    private val textBounds = Rect()
    /**
     * Size used by the last geometry update; updateSizes skips its work when it is called again
     * with the same size.
     */
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    private var ringSize: Float = 0f
    private var ringCenterRadius: Float = 0f
    /**
     * Public so the parent can size its rings around this button; it stays zero until the first
     * update with a non-zero size.
     */
    var ringOuterRadius: Float = 0f
    private var mainOuterRadius: Float = 0f
    private var radius: Float = 0f
    private var ringColor: Int = 0
    private var mainColor: Int = 0
    private var textColor: Int = 0
    private var dimToColor: Int = 0
    private var shadowColor: Int = 0

    private var title = "Off"
    private var textPos = PointF()
    private var center = PointF()


    /**
     * Animates the glow alpha from 70 down to 40 and back, 1500 ms each way, without end, running
     * only while the button is on.
     */
    private val anim = ValueAnimator.ofInt(70, 40)
    private var ringAlpha: Int = 0
    private var glow: RadialGradient? = null

    var on: Boolean = false
        set(on) {
            // Only a real change acts: the title switches, the colours and animator follow the new
            // state, and requestLayout makes onLayout re-measure the label and rebuild the glow.
            if (on != field) {
                field = on
                title = if (field) "On" else "Off"
                onPressedStateChanged()
                requestLayout()
            }
        }

    init {
        // ViewGroups skip onDraw by default, so drawing has to be turned on here for the ring and
        // label to appear.
        setWillNotDraw(false)
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL

        anim.duration = 1500
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = ValueAnimator.INFINITE
        // Each animation frame stores the new alpha and schedules a redraw.
        anim.addUpdateListener { valueAnimator: ValueAnimator ->
            ringAlpha = valueAnimator.animatedValue as Int
            postInvalidate()
        }

        onPressedStateChanged()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var desiredWidth = 100
        var desiredHeight = 100
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val width: Int
        val height: Int

//Measure Width
        when (widthMode) {
            View.MeasureSpec.EXACTLY ->
                //Must be this size
                width = widthSize
            View.MeasureSpec.AT_MOST ->
                //Can't be bigger than...
                width = desiredWidth.coerceAtMost(widthSize)
            else ->
                //Be whatever you want
                width = desiredWidth
        }

//Measure Height
        when (heightMode) {
            View.MeasureSpec.EXACTLY ->
                //Must be this size
                height = heightSize
            View.MeasureSpec.AT_MOST ->
                //Can't be bigger than...
                height = desiredHeight.coerceAtMost(heightSize)
            else ->
                //Be whatever you want
                height = desiredHeight
        }

//MUST CALL THIS
        setMeasuredDimension(width, height)

        updateSizes(width, height)
    }


    private fun updateSizes(w: Int, h: Int) {
        if (w == lastWidth && h == lastHeight)
            return
        lastWidth = w
        lastHeight = h

        // For example, a 140 px square gives radius 70 and ringSize 11.67. The ring stroke is
        // centered at 52.5, so it spans 46.67 to 58.33 (ringOuterRadius), and the disc radius is
        // 35, leaving a gap. The center is at (radius, radius), so a non-square view draws in its
        // top-left square.
        radius = w.coerceAtMost(h) / 2f

        center.x = radius
        center.y = radius

        ringSize = radius / 6
        ringCenterRadius = radius - ringSize - ringSize / 2
        ringOuterRadius = radius - ringSize
        mainOuterRadius = radius - 3 * ringSize
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        /**
         * Called from layout when this view should
         * assign a size and position to each of its children.
         *
         *
         * Derived classes with children should override
         * this method and call layout on each of
         * their children.
         * @param changed This is a new size or position for this view
         * @param left Left position, relative to parent
         * @param top Top position, relative to parent
         * @param right Right position, relative to parent
         * @param bottom Bottom position, relative to parent
         */

        updateSizes(right - left, bottom - top)

        // Text size follows the disc: 35 / 1.3 is about 26.9 px. Bounds are taken for the current
        // title, which is why a change of on requests a layout.
        textPaint.textSize = mainOuterRadius / 1.3f
        textPaint.getTextBounds(title, 0, title.length, textBounds)

        textPos.x = center.x - textBounds.width() / 2f
        // textBounds.top is negative above the baseline, so subtracting it and half the height
        // sets the baseline where the text box is vertically centered on center.y.
        textPos.y = center.y - textBounds.top - textBounds.height() / 2f


        val colours = intArrayOf(
            0, //Black, fully transparent
            0, //Black, fully transparent
            context.getColor(R.color.colorLight),
            0  //Black, fully transparent
        )
        val positions = floatArrayOf(
            0.0f,
            0.4f,
            0.7f, 1.0f
        )
        // The glow is transparent out to 40% of the radius, peaks at colorLight at 70% and fades
        // back to transparent at the edge.
        glow = RadialGradient(center.x, center.y, radius, colours, positions, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        // The glow is painted first, under the ring. Because one Paint also draws the ring and the
        // disc, its alpha and shader are reset afterwards.
        if (on && glow != null) {
            generalPaint.alpha = ringAlpha
            generalPaint.shader = glow
            canvas.drawCircle(center.x, center.y, radius, generalPaint)
        }

        generalPaint.alpha = 255
        generalPaint.shader = null

        generalPaint.color = ringColor
        generalPaint.strokeWidth = ringSize
        generalPaint.style = Paint.Style.STROKE
        canvas.drawCircle(center.x, center.y, ringCenterRadius, generalPaint)

        generalPaint.color = mainColor
        generalPaint.style = Paint.Style.FILL
        canvas.drawCircle(center.x, center.y, mainOuterRadius, generalPaint)

        textPaint.color = textColor
        canvas.drawText(title, textPos.x, textPos.y, textPaint)
    }

    // The pulse runs only while the button is on a window; it starts again when it returns.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onPressedStateChanged()
    }

    override fun onDetachedFromWindow() {
        anim.cancel()
        super.onDetachedFromWindow()
    }

    override fun onPressedStateChanged() {
        // On and off share the shadow and disc colours and differ in ring and text colour. The
        // animator starts only if it is not already started, so repeated calls never restart the
        // pulse.
        dimToColor = context.getColor(R.color.colorBackground)

        if (on) {
            shadowColor = context.getColor(R.color.colorAlertNoneBorder)
            ringColor = context.getColor(R.color.colorSecondary)
            mainColor = context.getColor(R.color.colorSecondaryLight)
            textColor = context.getColor(R.color.colorLight)
            if (!anim.isStarted)
                anim.start()
        } else {
            shadowColor = context.getColor(R.color.colorAlertNoneBorder)
            ringColor = context.getColor(R.color.colorDark)
            mainColor = context.getColor(R.color.colorSecondaryLight)
            textColor = context.getColor(R.color.colorBackground)
            if (anim.isStarted)
                anim.cancel()
        }

        // Pressed or disabled mixes each colour 30% of the way toward the background colour; for
        // example, a channel of 200 over a background channel of 0 becomes 140.
        if (isUserPressed || buttonDisabled) {
            shadowColor = ColorUtils.blendARGB(shadowColor, dimToColor, 0.3f)
            ringColor = ColorUtils.blendARGB(ringColor, dimToColor, 0.3f)
            mainColor = ColorUtils.blendARGB(mainColor, dimToColor, 0.3f)
            textColor = ColorUtils.blendARGB(textColor, dimToColor, 0.3f)
        }

        // Only colours change here, so a redraw is enough and no layout is requested.
        postInvalidate()
    }
}
