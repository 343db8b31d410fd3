package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Circular gauge on a 300° arc with a draggable handle that sets a cutoff; a live level is drawn
 * against that cutoff.
 */
class VolumeCutoffView(theme: AppTheme, context: Context) : View(context) {
    /**
     * True only from the moment a press is on the gauge band until the end of that drag. It decides
     * whether the listener is notified.
     */
    private var isUserPressed = false

    /**
     * An OnVolumeCutoffChangedListener is used to handle changes to the
     * value of the cutoff.
     */
    interface OnVolumeCutoffChangedListener {
        fun onVolumeCutoffChanged(valNormalized: Float)
    }

    /**
     * The listener which is currently listening to this view.
     */
    private var mVolumeCutoffChangedListener: OnVolumeCutoffChangedListener? = null

    private var gaugeCutoff = 0.3f
    private var gaugeValue = 1.0f

    /**
     * The start angle of the gauge (will not change). This angle extends in
     * a clockwise direction.
     */
    private val arcStartAngle_degrees = 120f

    /**
     * The angle of a filled gauge (i.e. the angle swept out by the arc you
     * would need to fill the gauge completely). It is measured from
     * `arcStartAngle_degrees`. */
    private val arcSweepAngle_degrees: Float = 300f

    private val gaugeRect = RectF()
    private val circleRect = RectF()
    private val generalPaint = Paint()

    /**
     * The width of the gauge.
     */
    private var gaugeWidth = 5f
    /**
     * This is the angle corresponding to the value when setGaugeValue was last
     * called (i.e. the value of the spl meter).
     * If it is less than or equal to the cutoff angle,
     * no live value will be displayed. (See onDraw).
     */
    private var liveValueAngle_degrees = arcStartAngle_degrees

    /**
     * The angle corresponding to the current cutoff.
     */
    private var cutoffAngle_degrees = arcStartAngle_degrees

    /**
     * Variables for colors depending on theme.
     */
    private var circleColor: Int
    private var liveVolumeColor: Int

    init {
        generalPaint.isAntiAlias = true

        circleColor = theme.color(AppTheme.Element.menu)
        liveVolumeColor = theme.color(AppTheme.Element.liveVolume)
    }

    /**
     * Draws a gauge with an `arcStartAngle_degrees` and `arcSweepAngle_degrees` determined by those variables.
     * Shows lower than cutoff in 'menu' color, higher than cutoff in 'liveVolume' color and a circle to drag
     * around with 'menu' color.
     *
     * @param canvas Canvas to draw on.
     */
    override fun onDraw(canvas: Canvas) {
        // Background.
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = gaugeWidth
        generalPaint.color = Color.GRAY
        // The layers are drawn from back to front: the full grey track, then coloured arcs, then
        // the handle on top.
        canvas.drawArc(gaugeRect, arcStartAngle_degrees, arcSweepAngle_degrees, false, generalPaint)

        // The area lower than the cutoff. Should only draw to cutoff if spl value lower.
        val endAngle = min(liveValueAngle_degrees, cutoffAngle_degrees)
        generalPaint.color = circleColor
        canvas.drawArc(gaugeRect, arcStartAngle_degrees, endAngle - arcStartAngle_degrees, false, generalPaint)

        // The area higher than the cutoff. Where the spl value exceeds the cutoff.
        if (liveValueAngle_degrees > cutoffAngle_degrees) {
            generalPaint.color = liveVolumeColor
            canvas.drawArc(gaugeRect, cutoffAngle_degrees, liveValueAngle_degrees - cutoffAngle_degrees, false, generalPaint)
        }

        // The circle to drag around.
        generalPaint.style = Paint.Style.FILL
        // The handle is drawn filled, so the stroke width set for the arcs must not apply to it.
        generalPaint.strokeWidth = 0f
        generalPaint.color = circleColor
        canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRect.width() / 2f, generalPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        // For example, a 500×400 view gives diameter 320, top 40 and left 90. The handle is 64
        // across and the stroke is about 21.3.
        val diameter = min(width, height) * 0.8f
        val top = (height - diameter) / 2f
        val left = (width - diameter) / 2f

        gaugeRect.set(left, top, left + diameter, top + diameter)
        var denominator = 5
        circleRect.set(0f, 0f, diameter / denominator, diameter / denominator)
        gaugeWidth = circleRect.width()/3

        // The handle position depends on gaugeRect, so it is recomputed once the size is known.
        // Before layout the radius is 0.
        setCutoffValue(gaugeCutoff)
    }

    /**
     * Sets the cutoff, given a value which is the fraction of the total sweep angle
     * (between arcStartAngle and arcEndAngle).
     *
     * @param valNormalized Notional value of cutoff.
     */
    fun setCutoffValue(valNormalized: Float) {

        // Out-of-range input is clamped to 0..1 and then stored.
        val valNormalizedBound = Utils.boundF(valNormalized, 0f, 1f)
        gaugeCutoff = valNormalizedBound
        cutoffAngle_degrees = arcStartAngle_degrees + valNormalizedBound * arcSweepAngle_degrees
        // sin(a+90°) = cos a and −cos(a+90°) = sin a, so dx and dy are r·cos a and r·sin a in
        // screen coordinates, where y points down.
        val rot = Math.toRadians((cutoffAngle_degrees + 90).toDouble()).toFloat()
        val radius = (gaugeRect.height() / 2f).toDouble()

        val dx = (radius * sin(rot.toDouble())).toFloat()
        val dy = (radius * -1.0 * cos(rot.toDouble())).toFloat()

        val centerX = gaugeRect.centerX() + dx
        val centerY = gaugeRect.centerY() + dy

        val r = circleRect.width()/2f
        circleRect.offsetTo(centerX - r, centerY - r)

        invalidate()
    }

    /**
     * Sets the live level. Values are clamped to 0..1, like the cutoff.
     */
    fun setGaugeValue(valNormalized: Float) {
        val valNormalizedBound = Utils.boundF(valNormalized, 0f, 1f)
        gaugeValue = valNormalizedBound
        liveValueAngle_degrees = arcStartAngle_degrees + valNormalizedBound * arcSweepAngle_degrees
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val angle_degrees = pressAngle(event.x, event.y)
        // pressAngle returns −1000 for a press off the band or inside the bottom gap.
        val onEdge = angle_degrees > -1000
        val touchedCutoff = if (onEdge) angle_degrees / arcSweepAngle_degrees else gaugeCutoff
        var eventDealtWith: Boolean

        when (event.action) {
            // DOWN must return true, or the later MOVE and UP events of this gesture are not
            // delivered.
            MotionEvent.ACTION_DOWN -> {
                eventDealtWith = true
                if (onEdge) {
                    isUserPressed = true

                    setCutoffValue(touchedCutoff)
                }
            }
            MotionEvent.ACTION_UP -> {
                eventDealtWith = true

                if (onEdge) {
                    val lastState = isUserPressed

                    isUserPressed = false

                    if (lastState) {
                        setCutoffValue(touchedCutoff)
                        updatePersistedCutoff()
                    }
                } else {
                    isUserPressed = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                eventDealtWith = true
                isUserPressed = false
            }
            // Moving off the band ends the drag and moving onto it starts one. The listener hears
            // once per drag, on release or on leaving the band, never on each move.
            MotionEvent.ACTION_MOVE -> {
                eventDealtWith = true

                if (onEdge) {
                    isUserPressed = true
                    setCutoffValue(touchedCutoff)
                } else {
                    val lastState = isUserPressed

                    isUserPressed = false

                    if (lastState) {
                        setCutoffValue(touchedCutoff)
                        updatePersistedCutoff()
                    }
                }
            }
            else ->
                // Unknown event, let the system deal with it instead.
                eventDealtWith = super.onTouchEvent(event)
        }

        return eventDealtWith
    }

    /**
     * Gets the angle (about its centre) corresponding to a given point on the screen.
     * Angle is from 0 to arcSweepAngle_degrees.
     *
     * @param x x position of point.
     * @param y y position of point.
     * @return Angle about centre.
     */
    internal fun pressAngle(x: Float, y: Float): Float {
        val dx = (x - gaugeRect.centerX()).toDouble()
        // Flips y so that up is positive.
        val dy = (-1 * (y - gaugeRect.centerY())).toDouble()

        val hyp = sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0))

        // The press band reaches one handle diameter either side of the arc's radius.
        val outerRadius = (gaugeRect.width()/2).toDouble()+circleRect.width()
        val innerRadius = (gaugeRect.width()/2).toDouble()-circleRect.width()

        if (hyp > outerRadius || hyp < innerRadius)
            return -1000f

        var result: Float

        // atan2(dx, dy) gives a bearing clockwise from north in (−π, π], which is moved into
        // 0..2π.
        val angle = atan2(dx, dy)

        var correctedAngle = if (angle < 0) angle + 2.0 * Math.PI else angle
        // Screen angle = bearing − 90°. Subtracting the start angle measures from the arc's start,
        // wrapped so the result is not negative.
        val angleFromSouth = correctedAngle - Math.PI / 2f - Math.toRadians(arcStartAngle_degrees.toDouble())
        if (angleFromSouth > 2 * Math.PI) {
            correctedAngle -= 2.0 * Math.PI
        } else if (angleFromSouth < 0) {
            correctedAngle += 2.0 * Math.PI
        }

        result = Math.toDegrees(correctedAngle - Math.PI / 2f - Math.toRadians(arcStartAngle_degrees.toDouble())).toFloat()

        if (result < 0 || result > arcSweepAngle_degrees)
            result = -1000f

        return result
    }

    /**
     * Used to persist any changes made.
     */
    private fun updatePersistedCutoff() {
        val listener = mVolumeCutoffChangedListener
        listener?.onVolumeCutoffChanged(gaugeCutoff)
    }

    /**
     * Set the listener for volume cutoff changes. There can be only one such listener.
     *
     * @param mListener The listener.
     */
    fun setVolumeCutoffChangedListener(mListener: OnVolumeCutoffChangedListener) {
        mVolumeCutoffChangedListener = mListener
    }
}
