/*
 * Draws a rounded card that sums up a remote device's alerts: a tinted alert icon, an alert-count
 * headline, a "Last alert:" label and a five-bar strength gauge on the right. Child views are
 * added and colours are loaded lazily by initialize, which the first onMeasure or onLayout call
 * triggers, so every colour field is zero until then. setDevice feeds numAlerts, the card colour
 * and the gauge value. onLayout turns the strings and sizes into stored bounds and positions, and
 * onDraw paints only from those fields. A translucent overlay covering the whole panel shows while
 * the user presses it.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.MultiBarGauge
import uk.co.welvavel.common.PressableViewGroup
import uk.co.welvavel.common.Utils
import kotlin.math.max
import kotlin.math.min

class RemoteAlertsPanel(context: Context, private val theme: AppTheme) : PressableViewGroup(context, null, 0) {
    private val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
    private val verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)

    private val largeTextHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toDouble()).toInt()
    private val smallTextHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toDouble()).toInt()

    private val gaugeWidth = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toDouble()).toInt()

    private val alertImageSize = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toDouble()).toInt()

    private val imageCentreMargin = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toDouble()).toInt()
    private val subTextMargin = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toDouble()).toInt()

    private val mainTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

    /**
     * Icon size plus top and bottom padding, so 25 + 20 + 20 = 65 dp, converted to pixels.
     * onMeasure here does not use it.
     */
    val desiredCellHeight = (alertImageSize + verticalPadding + verticalPadding).toInt()

    private var alertImageView = ImageView(context)
    private val strengthGauge = MultiBarGauge(theme, context)
    private val overlayView = View(context)

    private var textPaint = Paint()
    private var generalPaint = Paint()

    private var initDone = false

    private var armedColor = 0
    private var strongTextColor = 0
    private var dimTextColor = 0
    private var alertRectNoneColor = 0
    private var alertRectAlertsColor = 0
    private var alertRectColor = 0

    private var lastAlertTextSize = 0f
    private var lastAlertTextPos = PointF()
    private val lastAlertStr = "Last alert:"
    private val lastAlertTextBounds = Rect()

    private var alertsTextSize = 0f
    private var alertsTextPos = PointF()
    private val alertsTextBounds = Rect()
    private var alertsStr = "No New Alerts"

    /**
     * Each change rebuilds the headline, for example 3 gives "3 New Alerts", and requests layout,
     * because the text bounds and positions are only worked out in onLayout.
     */
    var numAlerts = -1
        set(value) {
            if (value != field) {
                field = value
                alertsStr = when(value) {
                    0 -> "No New Alerts"
                    1 -> "$value New Alert"
                    else -> "$value New Alerts"
                }
                // The redraw comes through this call, which ends with invalidate.
                onPressedStateChanged()
                requestLayout()
            }
        }


    private var mainRect = RectF()

    init {
        // A ViewGroup skips onDraw unless this flag is cleared, and the card background and texts
        // are painted there.
        setWillNotDraw(false)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = mainTypeface

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL

        // numAlerts starts at -1, so this 0 differs from it and runs the setter.
        numAlerts = 0

        alertImageView.id = Utils.generateViewId()
        alertImageView.setImageResource(R.drawable.ic_alert)

        strengthGauge.id = Utils.generateViewId()
        // setDevice's lower bound on the gauge value, 1.01 / numBars, depends on this count.
        strengthGauge.numBars = 5
        strengthGauge.paddingProportion = 0.8f

        overlayView.id = Utils.generateViewId()
        // At 0.2 alpha the overlay only tints the panel while it is pressed, rather than hiding
        // it.
        overlayView.alpha = 0.2f

        // This runs before initialize has added the children, and initialize later sets the
        // overlay invisible again.
        onPressedStateChanged()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Lazy setup runs once, here or in onLayout, whichever comes first, so children and
        // colours exist before measuring.
        if (!initDone) {
            initialize()
        }
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val wSize = MeasureSpec.getSize(widthMeasureSpec)

        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        // AT_MOST caps the size at 100 px, for example 300 gives 100 and 60 gives 60. UNSPECIFIED
        // gives exactly 100.
        val h = when(hMode) {
            MeasureSpec.AT_MOST -> min(100, hSize)
            MeasureSpec.EXACTLY -> hSize
            else -> 100
        }
        val w = when(wMode) {
            MeasureSpec.AT_MOST -> min(100, wSize)
            MeasureSpec.EXACTLY -> wSize
            else -> 100
        }

        // Only the overlay is measured. The icon and the gauge are placed straight from the pixel
        // bounds computed in onLayout.
        overlayView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))

        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!initDone) {
            initialize()
        }
        val width = r - l
        val height = b - t

        lastAlertTextSize = smallTextHeight.toFloat()
        alertsTextSize = largeTextHeight.toFloat()

        mainRect.set(0f, 0f, width.toFloat(), height.toFloat())

        // ALERT ICON:
        var xPos = imageCentreMargin - alertImageSize / 2
        var yPos = (mainRect.top + verticalPadding).toInt()
        alertImageView.layout(xPos, yPos, xPos + alertImageSize, yPos + alertImageSize)
        // SRC_IN keeps the icon's alpha shape and fills it with armedColor.
        alertImageView.setColorFilter(armedColor, PorterDuff.Mode.SRC_IN)

        // MAIN TEXT:
        textPaint.textSize = alertsTextSize
        textPaint.typeface = mainTypeface
        // The bounds are measured here with the same size and typeface that onDraw sets, because
        // one paint is shared by both strings.
        textPaint.getTextBounds(alertsStr, 0, alertsStr.length, alertsTextBounds)

        alertsTextPos.x = imageCentreMargin + subTextMargin.toFloat()
        // bounds.top is negative, above the baseline. With height 100, top -14 and height 14, the
        // baseline is 50 + 14 - 7 = 57, so the glyphs span 43 to 57 around the centre at 50.
        alertsTextPos.y = mainRect.height() / 2f - alertsTextBounds.top - alertsTextBounds.height() / 2

        // GAUGE:
        val gaugeHeight = mainRect.height() - 2 * verticalPadding
        xPos = (mainRect.right - horizontalPadding - gaugeWidth).toInt()
        yPos = (0 + verticalPadding).toInt()
        strengthGauge.layout(xPos, yPos, xPos + gaugeWidth, yPos + gaugeHeight.toInt())

        // SMALL TEXT:
        textPaint.textSize = lastAlertTextSize
        textPaint.typeface = mainTypeface
        textPaint.getTextBounds(lastAlertStr, 0, lastAlertStr.length, lastAlertTextBounds)

        // The label is right-aligned to end horizontalPadding left of the gauge. It reads
        // strengthGauge.left, so the gauge must be laid out first.
        lastAlertTextPos.set(strengthGauge.left - horizontalPadding - lastAlertTextBounds.width(),
                             0 + mainRect.height()/2f - lastAlertTextBounds.top - lastAlertTextBounds.height()/2)

        // The overlay was added last, so it is drawn over the icon and the gauge.
        overlayView.layout(0, 0, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // BACKGROUND:
        generalPaint.style = Paint.Style.FILL
        generalPaint.color = alertRectColor
        // The corner radius follows the height, for example 65 px gives 3.25 px. The view
        // background shows only in the corners outside this rect.
        val rad = mainRect.height() / 20

        canvas.drawRoundRect(mainRect, rad, rad, generalPaint)

        // Size, typeface and colour are set again before each string because the same paint serves
        // both text styles.
        textPaint.textSize = alertsTextSize
        textPaint.typeface = mainTypeface
        textPaint.color = strongTextColor
        canvas.drawText(alertsStr, alertsTextPos.x, alertsTextPos.y, textPaint)

        textPaint.textSize = lastAlertTextSize
        textPaint.typeface = mainTypeface
        textPaint.color = strongTextColor
        canvas.drawText(lastAlertStr, lastAlertTextPos.x, lastAlertTextPos.y, textPaint)
    }

    override fun onPressedStateChanged() {
        // The overlay is shown only while isUserPressed holds, and hidden otherwise.
        if (isUserPressed) {
            overlayView.visibility = VISIBLE
        } else {
            overlayView.visibility = View.INVISIBLE
        }
        invalidate()
    }

    private fun setThemeColors() {
        strongTextColor = context.getColor(R.color.colorLight)
        dimTextColor = context.getColor(R.color.thumbOff)

        alertRectNoneColor = context.getColor(R.color.remoteAlertNone)
        alertRectAlertsColor = context.getColor(R.color.remotePanelWithAlerts)
        // Follows numAlerts, which setDevice may have set before these colours were loaded.
        alertRectColor = if (numAlerts > 0) alertRectAlertsColor else alertRectNoneColor

        armedColor = context.getColor(R.color.remoteArmed)

        strengthGauge.useThemeColors = false
        strengthGauge.activeColor = context.getColor(R.color.colorSecondary)
        strengthGauge.emptyColor = context.getColor(R.color.strengthGaugeUnlit)
        strengthGauge.litColor = context.getColor(R.color.colorSecondary)
        strengthGauge.dimToColor = Color.TRANSPARENT

        overlayView.setBackgroundColor(context.getColor(R.color.colorBackground))

        // The panel background comes from the app theme, not from a colour resource.
        setBackgroundColor(theme.color(AppTheme.Element.cellBackground))
    }

    internal fun initialize() {

        setWillNotDraw(false)

        addView(alertImageView)
        addView(strengthGauge)
        // The overlay is added after the other children so that it draws on top.
        addView(overlayView)

        overlayView.visibility = View.INVISIBLE

        // Colours are read once, during initialize. Until then armedColor, the text colours and
        // the card colours stay 0.
        setThemeColors()

        initDone = true
    }

    fun setDevice(device: CloudDevice.FullDetails) {
        // Assigning numAlerts runs its setter first, which updates the headline and requests
        // layout before the card colour is chosen.
        numAlerts = device.eventCount

        val strength_dB = device.lastEventStrength_dB
        if (numAlerts > 0) {
            alertRectColor = alertRectAlertsColor
            if (strength_dB > 0) {
                // The strength is clamped to typicalHighAlarm_dB and divided by it, so strengths
                // at or above that constant give 1.0.
                val proportion = min(strength_dB.toFloat(), Constants.Signals.typicalHighAlarm_dB) /
                        Constants.Signals.typicalHighAlarm_dB
                // The value is never below just over one bar's share: 1.01 / 5 = 0.202, so 0.1 is
                // raised to 0.202 while 0.5 stays 0.5.
                val minProportion = max(1.01f / strengthGauge.numBars, proportion)
                strengthGauge.setValue(minProportion)
            } else {
                strengthGauge.setValue(0f)
            }
        } else {
            // With no alerts the gauge is emptied whatever lastEventStrength_dB holds.
            alertRectColor = alertRectNoneColor
            strengthGauge.setValue(0f)
        }
    }

}
