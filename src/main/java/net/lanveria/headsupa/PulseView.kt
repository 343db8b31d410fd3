/*
 * Draws a repeating ripple of up to three expanding, fading rings at the view's centre while
 * active is true. Three 0-to-1 animators, delayed 0, 1500 and 3000 ms, run together in one
 * AnimatorSet, and each update only invalidates. onDraw then draws one ring for each running
 * animator. onLayout sets the centre, the outer radius and a sweep-gradient shader on the shared
 * paint.
 */
package net.lanveria.headsupa

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.SweepGradient
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.roundToInt

class PulseView(context: Context): View(context) {
    var startRadius = 200
    /**
     * Stroke width at progress 0, which is 20 dp in pixels; half of it is also added to the ring's
     * starting radius.
     */
    var startGaugeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    private val gaugeWidthReductionNormalized = 0.2f
    private val fullAlpha = 0x32

    var active: Boolean = false
        set(value) {
            // Acts only on a real change, so repeated assignments do not restart the set
            // mid-cycle; postInvalidate clears leftover rings, since onDraw skips animators that
            // are not running.
            if (value != field) {
                field = value
                if (field) {
                    pulsesAnim.start()
                } else {
                    pulsesAnim.cancel()
                }
                this.postInvalidate()
            }
        }

    private val paint = Paint()
    private var radius = 0f
    private val center = PointF()
    private val anim1 = ValueAnimator.ofFloat(0f, 1f)
    private val anim2 = ValueAnimator.ofFloat(0f, 1f)
    private val anim3 = ValueAnimator.ofFloat(0f, 1f)
    private val gradientMatrix = Matrix()
    private val pulsesAnim: AnimatorSet
    private var sweepGradient: SweepGradient? = null

    init {
        paint.isAntiAlias = true

        anim1.duration = 3000
        anim1.interpolator = DecelerateInterpolator()
        anim1.addUpdateListener { postInvalidate() }

        anim2.duration = 3000
        anim2.interpolator = DecelerateInterpolator()
        anim2.addUpdateListener { postInvalidate() }
        anim2.startDelay = 1500

        anim3.duration = 3000
        anim3.interpolator = DecelerateInterpolator()
        anim3.addUpdateListener { postInvalidate() }
        anim3.startDelay = 3000

        pulsesAnim = AnimatorSet()
        pulsesAnim.play(anim1).with(anim2).with(anim3)
        pulsesAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) { }

            // Cancelling also dispatches onAnimationEnd, and the active check keeps that from
            // restarting the set; otherwise the set restarts once all three finish, 6000 ms after
            // start.
            override fun onAnimationEnd(animation: Animator) {
                if (active) {
                    pulsesAnim.start()
                }
            }

            override fun onAnimationCancel(animation: Animator) { }

            override fun onAnimationStart(animation: Animator) { }
        })
    }

    override fun onDraw(canvas: Canvas) {
        if (anim1.isRunning) {
            drawPulse(canvas, anim1.animatedValue as Float)
        }
        if (anim2.isRunning) {
            drawPulse(canvas, anim2.animatedValue as Float)
        }
        if (anim3.isRunning) {
            drawPulse(canvas, anim3.animatedValue as Float)
        }
    }

    private fun drawPulse(canvas: Canvas, progress: Float) {
        paint.style = Paint.Style.STROKE
        // With a 20 px start at progress 0.5, this gives 20 - 0.5 * (20 - 4) = 12 px.
        paint.strokeWidth = startGaugeWidth - progress * (startGaugeWidth - startGaugeWidth * gaugeWidthReductionNormalized)
        paint.color = context.getColor(R.color.colorSecondary)
        // Set after color, because assigning a colour replaces the alpha; at progress 0.5 this is
        // 0x32 * 0.5 = 25.
        paint.alpha = (fullAlpha * (1 - progress)).roundToInt()

        // Shadows the field so the ring's inner edge starts at startRadius: 200 plus half of a 20
        // px stroke gives 210.
        val startRadius = startRadius + startGaugeWidth / 2
        // In a 400 x 600 view, radius is 300, so progress 0.5 gives 210 + 0.5 * 90 = 255.
        val markerRadius = startRadius + progress * (radius - startRadius)
        canvas.drawCircle(center.x, center.y, markerRadius, paint)
    }

    private var lastWidth = 0
    private var lastHeight = 0
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // A first layout at 0 x 0 matches the initial values, so radius stays 0 and no shader is
        // set.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width
            lastHeight = height

            radius = Math.max(width, height) / 2f
            center.x = width / 2f
            center.y = height / 2f

            val colors = intArrayOf(Color.TRANSPARENT, context.getColor(R.color.colorSecondary), Color.TRANSPARENT)
            val position = floatArrayOf(0.15f, 0.5f, 0.85f)
            sweepGradient = SweepGradient(center.x, center.y, colors, position)
            // The 90-degree rotation moves the sweep's start from the right to the bottom, so the
            // colour peak sits at the top.
            gradientMatrix.setRotate(90f, center.x, center.y)
            sweepGradient?.setLocalMatrix(gradientMatrix)
            paint.shader = sweepGradient
        }
    }
}
