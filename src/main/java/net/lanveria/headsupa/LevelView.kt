/*
 * Draws a semicircular level gauge across the top half of the view's bounds. A thin arc tracks a
 * five-sample moving average of the normalized input, and nine dots show a peak that falls back
 * linearly over ten seconds. setLevelValue smooths each input, raises the peak when the new level
 * exceeds it, and places the indicator's end point. A ValueAnimator running from 1 to 0 then
 * lowers the peak. onLayout must run before the geometry is valid, since it sizes the gauge
 * rectangle and places the dots that onDraw paints.
 */
package net.lanveria.headsupa

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import uk.co.welvavel.common.Utils
import kotlin.math.cos
import kotlin.math.sin

class LevelView(context: Context) : View(context) {
    companion object {
        private const val TAG = "LevelView"
    }
    /**
     * Android arc angles run clockwise from three o'clock, so starting at 180 and sweeping 180
     * covers the left, top and right of the oval.
     */
    private val arcStartAngle_degrees = 180f
    private val arcSweepAngle_degrees = 180f
    private val gaugeRect = RectF()
    private var levelPos = PointF()
    private val generalPaint = Paint()
    var gaugeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    private var levelAngle_degrees = 180f
    private var slowLevelAngle_degrees = 180f
    private var level = 0.3f
    private var slowLevel = 0f
    /**
     * The value falls linearly from 1 to 0 over the duration, so a fraction f maps to the value 1
     * - f.
     */
    private val anim = ValueAnimator.ofFloat(1f, 0f)
    /**
     * Nine dots split the 180-degree sweep into eight 22.5-degree steps.
     */
    private val dotPositions = Array(9) { PointF() }
    /**
     * Ring buffer of the last five samples; it starts as zeros, so a first sample of 1 averages to
     * 0.2.
     */
    private var avg = FloatArray(5)
    private var avgIdx = 0
    private var lastLitDot = 0
    private var circleColor: Int
    private var liveVolumeColor: Int
    var active = false
        set(value) {
            if (value != field) {
                field = value
                postInvalidate()
            }
        }
    init {
        generalPaint.isAntiAlias = true
        circleColor = Color.RED
        liveVolumeColor = Color.BLUE
        anim.duration = 10000
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener {
            (it.animatedValue as Float).let {
                // The peak only follows the animator while it is at or above the current level, so
                // it never drops below the smoothed level.
                if (it >= level) {
                    slowLevel = it
                    slowLevelAngle_degrees = arcStartAngle_degrees + slowLevel * arcSweepAngle_degrees
                    // it * 8 is the index of the highest dot the peak reaches, e.g. 0.4 gives 3.2,
                    // so dot 3; redrawing only when that index changes avoids a frame on every
                    // animator tick.
                    if ((it * arcSweepAngle_degrees / 22.5).toInt() != lastLitDot) {
                        postInvalidate()
                    }
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // big ring
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth =  gaugeWidth
        generalPaint.color = context.getColor(R.color.colorDark)
        canvas.drawArc(gaugeRect, arcStartAngle_degrees, arcSweepAngle_degrees, false, generalPaint)

        generalPaint.style = Paint.Style.FILL
        // Filled circles at both arc ends give the ring rounded caps.
        canvas.drawCircle(gaugeRect.right, gaugeRect.centerY(), gaugeWidth/2, generalPaint)
        canvas.drawCircle(gaugeRect.left, gaugeRect.centerY(), gaugeWidth/2, generalPaint)

        if (active) {
            // level indicator
            generalPaint.style = Paint.Style.STROKE
            generalPaint.strokeWidth = gaugeWidth / 3
            generalPaint.color = context.getColor(R.color.colorSecondaryMedium)
            canvas.drawArc(gaugeRect, arcStartAngle_degrees, levelAngle_degrees - arcStartAngle_degrees, false, generalPaint)
            generalPaint.style = Paint.Style.FILL
            canvas.drawCircle(gaugeRect.left, gaugeRect.centerY(), gaugeWidth / 3 / 2, generalPaint)
            canvas.drawCircle(levelPos.x, levelPos.y, gaugeWidth / 3 / 2, generalPaint)
        }

        var lit = 0
        val r = gaugeWidth / 10
        generalPaint.style = Paint.Style.FILL
        for (i in 0 until 9) {
            val deg = arcStartAngle_degrees + i.toFloat() / 8f * arcSweepAngle_degrees
            generalPaint.color = if (active) {
                // A dot is lit once the peak angle reaches its angle; lit ends as the highest lit
                // index, or -1 when inactive, for the animator's redraw check.
                if (slowLevelAngle_degrees < deg) {
                    context.getColor(R.color.colorSecondaryMedium)
                } else {
                    lit = i
                    context.getColor(R.color.colorLight)
                }
            } else {
                lit = -1
                context.getColor(R.color.colorSecondaryMedium)
            }
            canvas.drawCircle(dotPositions[i].x, dotPositions[i].y, r, generalPaint)
        }
        lastLitDot = lit
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Insetting by half the stroke width keeps the thick ring inside the view.
        gaugeRect.set(
            gaugeWidth/2,
            gaugeWidth/2,
            (r - l - gaugeWidth/2),
            (b - t - gaugeWidth/2)
        )
        levelPos.x = 0f
        levelPos.y = 0f
        // The dots sit one gauge width inside the arc's radius.
        val radius = gaugeRect.height()/2f - gaugeWidth
        for (i in 0 until 9) {
            dotPositions[i] =
                    posForDegrees(arcStartAngle_degrees + i.toFloat() / 8f * arcSweepAngle_degrees, radius)
        }
        lastLitDot = 0
        // Recomputes the indicator position for the new bounds; this also pushes the current level
        // into the averaging buffer.
        setLevelValue(level)
    }

    fun setLevelValue(val_normalized: Float) {
        level = addAndCalc(Utils.boundF(val_normalized, 0f, 1f))
        (anim.animatedValue as Float).let {
            if (level > it) {
                // Jumps the decay to the new level: for a level of 0.6 the fraction becomes 0.4
                // and the value 0.6, and the remaining 6 seconds bring it to zero.
                anim.setCurrentFraction(1f - level)
                slowLevel = level
                slowLevelAngle_degrees = arcStartAngle_degrees + slowLevel * arcSweepAngle_degrees
                if (!anim.isStarted && active) {
                    anim.start()
                }
            }
        }
        levelAngle_degrees = arcStartAngle_degrees + level * arcSweepAngle_degrees
        val radius = gaugeRect.height()/2f
        levelPos = posForDegrees(levelAngle_degrees, radius)
        postInvalidate()
    }

    private fun posForDegrees(deg: Float, radius: Float): PointF {
        val pos = PointF()
        // Adding 90 degrees lets x = r·sin and y = -r·cos follow Android's arc angles: 180 gives
        // (-r, 0), the left end, and 270 gives (0, -r), the top.
        val rad = Math.toRadians((deg + 90).toDouble()).toFloat()
        pos.x = (radius * sin(rad.toDouble())).toFloat()
        pos.y = (radius * -1.0 * cos(rad.toDouble())).toFloat()
        pos.x += gaugeRect.centerX()
        pos.y += gaugeRect.centerY()
        return pos
    }

    private fun addAndCalc(newVal: Float): Float {
        // Overwrites the oldest sample and wraps the index; the mean also counts slots that are
        // still zero.
        avg[avgIdx++] = newVal
        if (avgIdx >= avg.size) avgIdx = 0
        return avg.average().toFloat()
    }
}
