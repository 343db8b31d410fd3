/*
 * Draws a half-circle slider along the top of a square gauge and turns touches on it into a value
 * from 0 to 1. onLayout sizes the gauge square. setSliderValue maps the value to the end angle of
 * the filled arc and to the thumb's position, so the thumb only lands in the right place after a
 * layout; this is why onLayout reapplies the stored value. onTouchEvent converts each touch to an
 * angle through pressAngle, drives setSliderValue and toggles the pressed state, whose setter
 * sends the started and finished callbacks. The listener hears a new value only when a press is
 * released on the band or when a drag leaves the band.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import uk.co.welvavel.common.Utils

class SensitivitySliderView(context: Context) : View(context) {
    /**
     * Redraws only when the flag actually changes; while set, onDraw fills the arc and thumb with
     * colorSecondary instead of colorSecondaryLight.
     */
    var active = false
        set(value) {
            if (value != field) {
                field = value
                postInvalidate()
            }
        }

    // Slider state
    private var isUserPressed : Boolean = false
        set(value) {
            // Listener callbacks fire only on a real transition: false to true reports
            // onSliderStarted, true to false reports onSliderFinished, and repeated assignments of
            // the same value are silent.
            if (field != value) {
                field = value
                if (mSliderChangedListener != null) {
                    if (value) {
                        mSliderChangedListener?.onSliderStarted()
                    } else {
                        mSliderChangedListener?.onSliderFinished()
                    }
                }
            }
        }
    /**
     * Normalized position, where 0 is the left end of the arc and 1 the right end; for example 0.5
     * gives a cutoff of 180 + 0.5 * 180 = 270 degrees, the top.
     */
    private var sliderValue = 0f
    private var mSliderChangedListener : OnSliderChangedListener? = null

    // Arc parameters
    private val arcStartAngle_degrees = 180f
    /**
     * Android arc angles run clockwise from the positive x axis, so starting at 180 and sweeping
     * 180 traces the upper half from left to right.
     */
    private val arcSweepAngle_degrees = 180f
    private val gaugeRect = RectF()
    private val circleRect = RectF()
    private val generalPaint = Paint()
    /**
     * 20 dp converted to pixels; it sets the stroke width, the cap and thumb radii and the layout
     * margin.
     */
    var gaugeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    /**
     * Starts equal to the start angle, so the filled sweep is zero until setSliderValue runs.
     */
    private var cutoffAngle_degrees = arcStartAngle_degrees
    private var circleColor = Color.RED
    private var liveVolumeColor = Color.BLUE // Not used

    /**
     * Initialization
     */
    init {
        generalPaint.isAntiAlias = true
    }

    /**
     * Paints in layers with one shared Paint: the dark full arc with a round cap at its right end,
     * a coloured cap at the left end, the filled arc up to the cutoff, then the thumb as two
     * concentric discs.
     */
    override fun onDraw(canvas: Canvas) {
        //-- Background
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = gaugeWidth
        generalPaint.color = context.getColor(R.color.colorDark)
        canvas.drawArc(gaugeRect, arcStartAngle_degrees, arcSweepAngle_degrees, false, generalPaint)

        generalPaint.style = Paint.Style.FILL
        // A stroked arc has flat ends, so a disc of half the gauge width at each end rounds them
        // off.
        canvas.drawCircle(gaugeRect.right, gaugeRect.centerY(), gaugeWidth / 2, generalPaint)

        //-- Calculate remaining colours
        var primaryColour = context.getColor(R.color.colorSecondaryLight)
        var lightColour = context.getColor(R.color.colorLight)
        if (active) {
            primaryColour = context.getColor(R.color.colorSecondary)
            lightColour = context.getColor(R.color.colorLight)
        }

        //-- Active
        generalPaint.color = primaryColour
        canvas.drawCircle(gaugeRect.left, gaugeRect.centerY(), gaugeWidth / 2, generalPaint)

        generalPaint.style = Paint.Style.STROKE
        // The sweep grows from 0 at value 0 to 180 at value 1.
        val sweep = cutoffAngle_degrees - arcStartAngle_degrees
        generalPaint.color = primaryColour
        canvas.drawArc(gaugeRect, arcStartAngle_degrees, sweep, false, generalPaint)

        // Circle
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = 0f
        generalPaint.color = primaryColour

        // While pressed, the thumb grows to fill circleRect, with radius gaugeWidth instead of
        // gaugeWidth / 2.
        if (isUserPressed) {
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRect.width()/2f, generalPaint)
            generalPaint.color = lightColour
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRect.width()/3, generalPaint)
        } else {
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), gaugeWidth/2, generalPaint)
            generalPaint.color = lightColour
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), gaugeWidth/3, generalPaint)
        }
    }

    /**
     * Centres a square of side min(w, h) - 3 * gaugeWidth, which leaves 1.5 gaugeWidth on each
     * side of the smaller dimension so the stroke and the pressed thumb stay inside the view.
     * Example: a 300 x 200 view with gaugeWidth 20 gets a 140 square, offset 80 across and 30
     * down.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t

        val minDimension = Math.min(w, h)
        val gaugeRectDimension = minDimension - (3 * gaugeWidth)

        val verticalOffset = (h - gaugeRectDimension) / 2f
        val horizontalOffset = (w - gaugeRectDimension) / 2f

        gaugeRect.set(horizontalOffset, verticalOffset, horizontalOffset + gaugeRectDimension, verticalOffset + gaugeRectDimension)
        // Only the size counts here; setSliderValue then moves the square onto the arc.
        circleRect.set(0f, 0f, gaugeWidth*2, gaugeWidth*2)

        // Repositions the thumb against the new gauge square.
        setSliderValue(sliderValue)
    }

    /**
     * The value passes through Utils.boundF with bounds 0 and 1 before use. Adding 90 degrees
     * before taking sin and -cos turns the expression into (cx + r cos θ, cy + r sin θ) for the
     * cutoff θ, a point on the arc in screen coordinates with y pointing down. Example: value 0
     * gives θ = 180, the left end (cx - r, cy); value 0.5 gives θ = 270, the top (cx, cy - r).
     */
    fun setSliderValue(val_normalized: Float) {
        sliderValue = Utils.boundF(val_normalized, 0f, 1f)
        cutoffAngle_degrees = arcStartAngle_degrees + sliderValue * arcSweepAngle_degrees
        val angle_rad = Math.toRadians((cutoffAngle_degrees + 90).toDouble()).toFloat()
        val circleCenterX = gaugeRect.centerX() + (gaugeRect.height()/2f)*sin(angle_rad)
        val circleCenterY = gaugeRect.centerY() + (gaugeRect.height()/2f)*-1*cos(angle_rad)

        // circleRect is square, so its width serves for both axes when centring it on the point.
        circleRect.offsetTo(circleCenterX - circleRect.width()/2f, circleCenterY - circleRect.width()/2f)
        postInvalidate()
    }

    /**
     * Event handling and selection
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // -1000 is the sentinel for a touch outside the band.
        var pressedAngle_degrees = pressAngle(event.x, event.y)
        // Angles past the sweep lie in the lower half. Those below 270 degrees (bottom right) snap
        // to the right end, value 1, and the rest (bottom left) snap to 0; for example 200 becomes
        // 180 and 300 becomes 0.
        if (pressedAngle_degrees > -1000f && pressedAngle_degrees > arcSweepAngle_degrees) {
            pressedAngle_degrees = if (pressedAngle_degrees < arcSweepAngle_degrees + (360-arcSweepAngle_degrees)/2) {
                arcSweepAngle_degrees
            } else {
                0f
            }
        }
        val pressedInRange = pressedAngle_degrees > -1000f
        // Outside the band the current value is kept, so the later setSliderValue calls leave the
        // thumb where it is.
        var inRangeNormalizedValue = sliderValue
        if (pressedInRange) {
            inRangeNormalizedValue = pressedAngle_degrees / arcSweepAngle_degrees
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A press that starts off the band is not consumed and goes to the default View
                // handling.
                if (pressedInRange) {
                    isUserPressed = true
                    setSliderValue(inRangeNormalizedValue)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (pressedInRange) {
                    // Clearing the pressed state first means onSliderFinished reaches the listener
                    // before onSliderValueChanged.
                    val wasPressed = isUserPressed
                    isUserPressed = false
                    if (wasPressed) {
                        setSliderValue(inRangeNormalizedValue)
                        updateExternalSliderValue()
                    }
                    return true
                }
                // Releasing off the band ends the press without reporting a value.
                isUserPressed = false
            }
            MotionEvent.ACTION_CANCEL -> {
                isUserPressed = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (pressedInRange) {
                    // Dragging along the band only moves the thumb; the listener is not told until
                    // release.
                    if (isUserPressed) {
                        setSliderValue(inRangeNormalizedValue)
                    }
                    return true
                } else if (isUserPressed) {
                    setSliderValue(inRangeNormalizedValue)
                    updateExternalSliderValue()
                }
            }
        }
        // Receives every event that no branch above consumed.
        return super.onTouchEvent(event)
    }

    /**
     * Angle of the touch along the arc in degrees, or -1000 when the touch is outside the arc band
     */
    private fun pressAngle(eventX: Float, eventY: Float): Float {
        val distFromCenterX = (eventX - gaugeRect.centerX()).toDouble()
        // Negating y makes up positive, as on standard math axes.
        val distFromCenterY = ((-1)*(eventY - gaugeRect.centerY())).toDouble()
        val distFromCentre = sqrt(
            (distFromCenterX).pow(2.0) +
                    (distFromCenterY).pow(2.0)
        )
        val arcRadius = gaugeRect.width()/2.0f
        // The band reaches one thumb width (2 * gaugeWidth) either side of the arc radius; with
        // radius 70 and gaugeWidth 20, touches 30 to 110 px from the centre count.
        val outsideTouchBoundary = arcRadius + circleRect.width()
        val insideTouchBoundary = arcRadius - circleRect.width()
        if (distFromCentre > outsideTouchBoundary || distFromCentre < insideTouchBoundary) {
            // Touch not inside the arc or circle
            return -1000f
        }

        // Touch inside the arc or circle, so here we calculate the angle between the x-axis and the centre-touch vector
        val preTrigCorrectionRad = Math.PI / 2.0f // Set appropriate start point when the actual angle is calculated
        // The arguments are swapped relative to atan2(y, x), so this measures clockwise from
        // straight up: up is 0, right is π/2, and left is -π/2, which the next step lifts to 3π/2.
        var angle_rad = atan2(distFromCenterX, distFromCenterY)
        if (angle_rad < 0) {
            angle_rad += 2 * Math.PI
        }
        // Subtracting 90 degrees and then the 180-degree start moves zero to the left end, so left
        // becomes 0, up 90, right 180 and down 270, matching the mapping value = angle / 180.
        angle_rad -= preTrigCorrectionRad
        angle_rad -= Math.toRadians(arcStartAngle_degrees.toDouble())
        if (angle_rad > 2 * Math.PI) {
            angle_rad -= 2 * Math.PI
        } else if (angle_rad < 0) {
            angle_rad += 2 * Math.PI
        }
        val angle_degrees = Math.toDegrees(angle_rad).toFloat()
        if (angle_degrees < 0 && angle_degrees > arcSweepAngle_degrees) {
            return -1000f
        }
        return angle_degrees
    }

    private fun updateExternalSliderValue() {
        // Reports the stored, bounded value, not the raw touch angle.
        mSliderChangedListener?.onSliderValueChanged(sliderValue)
    }

    // Public API
    fun setSliderChangedListener(mListener: OnSliderChangedListener) {
        // Holds a single listener; a later call replaces the previous one.
        mSliderChangedListener = mListener
    }

    // Callback definitions
    interface OnSliderChangedListener {
        /**
         * Receives the same normalized value that is stored in sliderValue.
         */
        fun onSliderValueChanged(val_normalized: Float)
        fun onSliderStarted()
        fun onSliderFinished()
    }

    companion object {
        private const val TAG = "SensitivitySliderView"
    }
}
