/*
 * Draws one event row: time with AM/PM and date on the left, an icon, the event type and device
 * name in the middle, and a strength gauge on the right. setEvent turns an event into display
 * strings, a gauge value and an icon, then requests layout. onLayout measures the strings to place
 * them and shortens the device name to fit before the gauge, and onDraw paints the text. One Paint
 * is shared by all of these steps, so its size, typeface and colour are set again before each
 * string is measured or drawn. Child views and theme colours are attached lazily on the first
 * measure.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.ImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.MultiBarGauge
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.cells.BaseCell

open class EventCellView(theme: AppTheme, context: Context) : BaseCell(theme, context) {

    private val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.displayMetrics)
    private val desiredCellHeight = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, resources.displayMetrics)).toInt()
    private val timeTextHeight = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, resources.displayMetrics)).toInt()
    private val dateTextHeight = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, resources.displayMetrics)).toInt()
    private val amPmTextHeight = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, resources.displayMetrics)).toInt()
    private val timeToAmPmMargin = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, resources.displayMetrics)).toInt()
    private val timeToTypeMargin = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, resources.displayMetrics)).toInt()

    private val imageSize = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.displayMetrics)).toInt()
    private val imageToTypeTextMargin = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.displayMetrics)).toInt()

    private val typeToDeviceMargin = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.displayMetrics)).toInt()

    private val gaugeWidth = round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.displayMetrics)).toInt()

    private val boldMonoTypeface = resources.getFont(R.font.roboto_mono_bold)
    /**
     * The time is measured from this fixed string rather than the real one, so the AM/PM position
     * does not shift as digits change.
     */
    private val timePlaceholder = "88:88:88"
    /**
     * The device text starts after this word's width whatever the real type is, so the device
     * column lines up across rows.
     */
    private val typePlaceholder = "Disarm"

    private var dateTextSize = 0f
    private var timeTextSize = 0f
    private var amPmTextSize = 0f

    private var contentColor = 0
    private var subTitleColor = 0
    private var imageColor = 0

    private val dfDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    /**
     * "hh" is 12-hour time, which is why the AM/PM marker is formatted and drawn separately.
     */
    private val dfTime = SimpleDateFormat("hh:mm:ss", Locale.getDefault())
    private val dfAmPm = SimpleDateFormat("a", Locale.getDefault())

    private var timeStr = ""
    private var amPmStr = ""
    private var dateStr = ""
    private var typeStr = ""
    private var deviceStr = ""
    /**
     * The trimmed and possibly shortened device name that onDraw actually paints.
     */
    private var adjustedDeviceStr = ""

    private var initDone = false
    /**
     * -1 means no override, so the content colour is used; passing -1, which as an ARGB int is
     * opaque white, also means no override.
     */
    private var manualTitleColor : Int = -1

    private var textPaint = Paint()

    private var timeTextPos = PointF()
    private val timeTextBounds = Rect()

    private var amPmTextPos = PointF()
    private val amPmTextBounds = Rect()

    private var dateTextPos = PointF()
    private val dateTextBounds = Rect()

    private var imageView = ImageView(context)

    private var typeTextPos = PointF()
    private val typeTextBounds = Rect()

    private var deviceTextPos = PointF()
    private val deviceTextBounds = Rect()

    private val strengthGauge = MultiBarGauge(theme, context)
    /**
     * Width at which the device name was last shortened; -1 forces the next layout to shorten it
     * again.
     */
    private var lastWidth = -1

    companion object {
        // View type id of this cell in adapters
        const val adapterViewTypeId = 7001
    }

    init {
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT

        imageView.id = Utils.generateViewId()

        strengthGauge.id = Utils.generateViewId()
        // setEvent also reads numBars to work out the smallest visible gauge value.
        strengthGauge.numBars = 5
        strengthGauge.paddingProportion = 0.8f
    }

    override fun updateTheme() {
        setThemeColors()
        requestLayout()
    }

    override fun setThemeColors() {
        // title color
        this.contentColor = theme.color(AppTheme.Element.menuText)

        // subTitle color
        this.subTitleColor = theme.color(AppTheme.Element.settingsDescText)

        this.imageColor = getContext().getColor(R.color.colorSecondary)

        strengthGauge.useThemeColors = false
        strengthGauge.activeColor = getContext().getColor(R.color.colorSecondary)
        strengthGauge.emptyColor = getContext().getColor(R.color.strengthGaugeUnlit)
        strengthGauge.litColor = getContext().getColor(R.color.colorSecondary)
        strengthGauge.dimToColor = 0

        this.setBackgroundColor(theme.color(AppTheme.Element.cellBackground))
    }

    /**
     * Called once from onMeasure, guarded by initDone, so the child views are added only once.
     */
    internal fun initialize() {
        setWillNotDraw(false)
        addView(imageView)
        addView(strengthGauge)

        setThemeColors()

        initDone = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!initDone) {
            initialize()
        }

        // Used as-is when the width is UNSPECIFIED; EXACTLY and AT_MOST replace or cap it.
        val maxWidth = 10000

        var desiredHeight = desiredCellHeight
        val desiredWidth = maxWidth

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var width  = desiredWidth
        var height = desiredHeight

        when (heightMode) {
            MeasureSpec.EXACTLY -> {
                height = heightSize
            }
            MeasureSpec.AT_MOST -> {
                height = min(desiredHeight, heightSize)
            }
        }

        when (widthMode) {
            MeasureSpec.EXACTLY -> {
                width = widthSize
            }
            MeasureSpec.AT_MOST -> {
                width = min(desiredWidth, widthSize)
            }
        }

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top

        this.timeTextSize = timeTextHeight.toFloat()
        this.dateTextSize = dateTextHeight.toFloat()
        this.amPmTextSize = amPmTextHeight.toFloat()

        // Time
        val pad = round(horizontalPadding).toInt()
        // For h = 150 px, y = 30, so the time's glyph tops sit at 30 px and the date's baseline at
        // 120 px.
        val y = h * 0.2f // one fifth from the top
        textPaint.textSize = timeTextSize
        textPaint.typeface = boldMonoTypeface

        textPaint.getTextBounds(timePlaceholder, 0, timePlaceholder.length, timeTextBounds)
        timeTextPos.x = pad.toFloat()
        // bounds.top is negative (above the baseline), so subtracting it puts the glyph tops at y.
        timeTextPos.y = y - timeTextBounds.top

        // AM PM
        textPaint.textSize = amPmTextSize
        textPaint.typeface = boldMonoTypeface

        textPaint.getTextBounds(amPmStr, 0, amPmStr.length, amPmTextBounds)
        // The AM/PM marker follows the placeholder width plus the margin and shares the time's
        // baseline.
        amPmTextPos.x = pad.toFloat() + timeTextBounds.width() + timeToAmPmMargin
        amPmTextPos.y = timeTextPos.y

        // Date
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.getTextBounds(dateStr, 0, dateStr.length, dateTextBounds)
        dateTextPos.x = pad.toFloat()
        dateTextPos.y = h.toFloat() - y

        // Image
        var offsetlLeft = (dateTextPos.x + dateTextBounds.width()).toInt() + timeToTypeMargin
        // Centres the icon: h = 150 and imageSize = 60 give iy = 45, spanning 45 to 105.
        val iy = (h / 2) - (imageSize / 2)
        imageView.layout(offsetlLeft, iy, offsetlLeft+imageSize, iy+imageSize)
        imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN)

        // Type
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.getTextBounds(typePlaceholder, 0, typePlaceholder.length, typeTextBounds)
        typeTextPos.x = offsetlLeft + imageSize + imageToTypeTextMargin.toFloat()
        // Centres the text vertically from its glyph bounds rather than from the font's line
        // metrics.
        typeTextPos.y =  (h.toFloat() / 2f) - typeTextBounds.top - (typeTextBounds.height() / 2)

        // gauge
        offsetlLeft = w - round(horizontalPadding).toInt() - gaugeWidth
        // The bottom works out to h - y, so with h = 150 and y = 30 the gauge spans 30 to 120,
        // level with the time and date.
        strengthGauge.layout(offsetlLeft, y.toInt(), offsetlLeft+gaugeWidth, (h-(y.toInt()*2))+y.toInt())

        // Device
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        // Measured from the placeholder type width, matching deviceTextPos.x below.
        val deviceLeft = typeTextPos.x + (typeTextBounds.width() + typeToDeviceMargin)
        // Truncation reruns only when the width changes or setEvent resets lastWidth for a new
        // device name or date, which moves the space left for the device text.
        if (lastWidth != w) {
            adjustedDeviceStr = deviceStr.trim()

            textPaint.getTextBounds(adjustedDeviceStr, 0, adjustedDeviceStr.length, deviceTextBounds)

            // Space between the device text and the gauge
            val availableWidth = offsetlLeft - deviceLeft
            var truncated = false
            // Drops one character at a time, trimming trailing spaces, until the name fits between
            // deviceLeft and the gauge or becomes empty.
            while(adjustedDeviceStr.isNotEmpty() && deviceTextBounds.width() > availableWidth) {
                adjustedDeviceStr = adjustedDeviceStr.dropLast(1).trimEnd()

                textPaint.getTextBounds(adjustedDeviceStr, 0, adjustedDeviceStr.length, deviceTextBounds)
                truncated = true
            }
            // Only names still longer than five characters get an ellipsis. For example, "Kitchen
            // sen" loses three characters to "Kitchen " and becomes "Kitchen...".
            if (truncated && adjustedDeviceStr.length > 5) {
                adjustedDeviceStr = adjustedDeviceStr.dropLast(3)
                adjustedDeviceStr = adjustedDeviceStr.trimEnd()
                adjustedDeviceStr += "..."
            }
            lastWidth = w
        }

        // Measured again on every layout, because the vertical centring below needs these bounds
        // even when truncation was skipped.
        textPaint.getTextBounds(adjustedDeviceStr, 0, adjustedDeviceStr.length, deviceTextBounds)
        deviceTextPos.x = typeTextPos.x + (typeTextBounds.width() + typeToDeviceMargin)
        deviceTextPos.y =  (h.toFloat() / 2f) - deviceTextBounds.top - (deviceTextBounds.height() / 2)

        layoutOverlay(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        // Time
        textPaint.strokeWidth = 1.0f
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = timeTextSize
        textPaint.typeface = boldMonoTypeface
        // The override applies to the time, AM/PM, type and device; the date always uses
        // subTitleColor.
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(timeStr, timeTextPos.x, timeTextPos.y, textPaint)

        // AM PM
        textPaint.textSize = amPmTextSize
        textPaint.typeface = boldMonoTypeface
        // No colour is set here, so the AM/PM marker keeps the time's colour.
        canvas.drawText(amPmStr, amPmTextPos.x, amPmTextPos.y, textPaint)

        // Date
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = subTitleColor
        canvas.drawText(dateStr, dateTextPos.x, dateTextPos.y, textPaint)

        // Type
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(typeStr, typeTextPos.x, typeTextPos.y, textPaint)

        // Device
        textPaint.textSize = dateTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(adjustedDeviceStr, deviceTextPos.x, deviceTextPos.y, textPaint)
    }

    fun setManualTitleColor( value : Int) {
        manualTitleColor = value
        requestLayout()
    }

    override fun resetToDefaults() {
        // Clears only the override and requests no redraw.
        manualTitleColor = -1
    }

    fun setEvent(event : EventsModel.Event) {
        // An event without a date shows the current time.
        val d = event.detail.date?.toDate() ?: Date()
        this.timeStr = dfTime.format(d)
        this.amPmStr = dfAmPm.format(d).uppercase()
        val oldDateStr = this.dateStr
        this.dateStr = dfDate.format(d)
        this.typeStr = event.detail.type.toString()

        // A value that is not an integer counts as 0 and empties the gauge.
        var value = (event.detail.value).toIntOrNull() ?: 0

        // Compares before overwriting so that a new device name or a changed date forces the
        // device text to be shortened again.
        if (this.deviceStr != event.deviceName || this.dateStr != oldDateStr) {
            this.deviceStr = event.deviceName
            lastWidth = -1 // To force and adjust
        }

        if (value > 0) {
            // Scales to the 30 dB full scale: 12 gives 0.4 and 45 is clamped to 1.0. A small value
            // such as 3 gives 0.1, which is raised to 1.01 / 5 = 0.202.
            val clamped = min(value.toFloat(), Constants.Signals.typicalHighAlarm_dB)
            var nv = (clamped / Constants.Signals.typicalHighAlarm_dB)
            val minvalue = 1.01f / strengthGauge.numBars
            strengthGauge.setValue(max(minvalue, nv))
        } else {
            strengthGauge.setValue(0f)
        }

        // Disarm and Arm keep this default icon.
        var resid = R.drawable.ic_off

        when (event.detail.type) {
            HuEvent.EventType.Alert -> resid = R.drawable.ic_alert
            HuEvent.EventType.DoorId -> resid = R.drawable.ic_braw_asset_info
            HuEvent.EventType.Disarm -> {}
            HuEvent.EventType.Arm -> {}
        }

        imageView.setImageResource(resid)
        // Text positions and the truncated device text are only worked out in onLayout.
        requestLayout()
        invalidate()
    }
}
