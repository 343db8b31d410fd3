/*
 * Shows one remote device as a list cell: the name, a "Status" label and the state text are drawn
 * straight onto the canvas, and three child views sit inside it: a tinted image, a switch and an
 * alerts panel. The first onMeasure calls initialize, which adds the children and loads the theme
 * colours. onLayout then works out text positions and child bounds from top to bottom, and onDraw
 * paints the three strings with one shared Paint. setDevice updates the name, state and colours
 * and passes the device on to the switch and panel. Switch changes and panel clicks go out through
 * adapterListener with the current deviceId.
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
import android.view.View
import android.widget.ImageView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.ThemedSwitch
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.cells.BaseCell

class RemoteDeviceView(
  val adapterListener: RemoteDeviceViewListener,
  theme: AppTheme,
  context: Context
) : BaseCell(theme, context) {

  /**
   * Both callbacks get the deviceId from the most recent setDevice, or the empty string if
   * setDevice has not run yet.
   */
  interface RemoteDeviceViewListener {
    fun onAlertsCleared(deviceId: String)
    fun onMonitorChanged(deviceId: String, value: Boolean)
  }

  private val horizontalPadding = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 15f, context.getResources().getDisplayMetrics())
  private val verticalPadding = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics())

  /**
   * Each dp size is rounded to whole pixels; for example, at a density of 2.0, 20dp becomes 40 and
   * 12dp becomes 24.
   */
  private val largeTextHeight = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics()).toDouble()).toInt()
  private val smallTextHeight = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics()).toDouble()).toInt()
  private val switchWidth = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()).toDouble()).toInt()
  private val armedImageSize = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics()).toDouble()).toInt()
  private val imageCentreMargin = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics()).toDouble()).toInt()
  private val subTextMargin = Math.rint(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics()).toDouble()).toInt()

  private val remoteAlertsPanel = RemoteAlertsPanel(context, theme)
  /**
   * remoteAlertsPanel must be declared above this line, because Kotlin runs property initialisers
   * in order. The sum matches the stack onLayout builds: padding, name line, padding, image row,
   * padding, panel, then a bottom padding. At density 2.0 that is 40+40+40+40+40+panel+40.
   */
  private val desiredCellHeight =
      (largeTextHeight + verticalPadding + verticalPadding + armedImageSize + verticalPadding + remoteAlertsPanel.desiredCellHeight + verticalPadding).toInt()

  /**
   * Lets onMeasure run initialize once, so the children are added and the listeners attached only
   * one time.
   */
  private var initDone = false

  /**
   * These colours stay 0 until setThemeColors runs in initialize or updateTheme.
   */
  private var strongTextColor = 0
  private var dimTextColor = 0
  private var armedColor = 0
  private var disarmedColor = 0
  private var armedImageColor = 0
  private var stateTextColor = 0

  private val statusStr = "Status"
  private var deviceNameStr = "Device Name"
  /**
   * Holds the name as actually drawn, which may be shortened to fit. It is refitted in onLayout
   * only when the width has changed from lastWidth.
   */
  private var adjustedDeviceNameStr = "Adjusted Device Name"
  private var stateStr = "Disarmed"
  private var deviceId = ""

  private val textPaint = Paint()
  private var statusTextSize = 0f
  private val statusTextPos = PointF()
  private val statusTextBounds = Rect()
  private var deviceNameTextSize = 0f
  private val deviceNameTextPos = PointF()
  private val deviceNameTextBounds = Rect()
  private var stateTextSize = 0f
  private val stateTextPos = PointF()
  private val stateTextBounds = Rect()
  private val armedImageView = ImageView(context)
  private val switch_ = ThemedSwitch(theme, context)

  private val mainTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

  init {
    textPaint.isAntiAlias = true
    textPaint.textAlign = Paint.Align.LEFT

    armedImageView.id = Utils.generateViewId()
    armedImageView.setImageResource(R.drawable.ic_off)

    remoteAlertsPanel.id = Utils.generateViewId()

    switch_.id = Utils.generateViewId()
  }

  override fun resetToDefaults() {
  }

  /**
   * requestLayout is needed because onLayout is where the image tint is applied, so new theme
   * colours reach the image only after a layout pass.
   */
  override fun updateTheme() {
    setThemeColors()
    requestLayout()
  }

  /**
   * armedImageColor and stateTextColor follow the state setDevice last showed, which may have come
   * before these colours were loaded.
   */
  override fun setThemeColors() {
    strongTextColor = context.getColor(R.color.colorLight)
    dimTextColor = context.getColor(R.color.remoteDimText)
    armedColor = context.getColor(R.color.remoteArmed)
    disarmedColor = context.getColor(R.color.colorBackground)
    // The state is read back from stateStr, so "Unknown" takes the non-armed branch and gets the
    // disarmed and dim colours.
    val armed = stateStr == "Armed"
    armedImageColor = if (armed) armedColor else disarmedColor
    stateTextColor = if (armed) strongTextColor else dimTextColor
    setBackgroundColor(theme.color(AppTheme.Element.cellBackground))
  }

  internal fun initialize() {
    setWillNotDraw(false)

    addView(armedImageView)
    addView(switch_)
    addView(remoteAlertsPanel)

    // Reports each checked change together with the deviceId held at that moment.
    switch_.setOnCheckedChangeListener { buttonView, isChecked ->
      adapterListener.onMonitorChanged(deviceId, isChecked)
    }

    remoteAlertsPanel.setOnClickListener(alertButtonHandler)

    setThemeColors()
    initDone = true
  }

  /**
   * Height starts at desiredCellHeight. AT_MOST caps it and EXACTLY replaces it; for example,
   * AT_MOST 300 against a desired 400 gives 300. If the width is UNSPECIFIED, it falls back to the
   * 10000 cap.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (!initDone)
      initialize()

    val maxWidth = 10000

    var heightSize = desiredCellHeight
    val widthMode = MeasureSpec.getMode(widthMeasureSpec)
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    val hintSize = MeasureSpec.getSize(heightMeasureSpec)

    if (heightMode == MeasureSpec.AT_MOST) {
      heightSize = Math.min(heightSize, hintSize)
    } else if (heightMode == View.MeasureSpec.EXACTLY) {
      heightSize = hintSize
    }

    var widthSize2 = maxWidth
    if (widthMode == View.MeasureSpec.AT_MOST) {
      widthSize2 = Math.min(maxWidth, widthSize)
    } else if (widthMode == View.MeasureSpec.EXACTLY) {
      widthSize2 = widthSize
    }
    setMeasuredDimension(widthSize2, heightSize)
  }

  /**
   * The width the name was last fitted to; -1 forces a refit on the next layout.
   */
  private var lastWidth = -1
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val width = (right - left)
    val height = (bottom - top)

    statusTextSize = smallTextHeight.toFloat()
    stateTextSize = smallTextHeight.toFloat()
    deviceNameTextSize = largeTextHeight.toFloat()

    var textVertPos = verticalPadding
    textPaint.textSize = deviceNameTextSize
    textPaint.typeface = mainTypeface
    // Drops one character at a time, trimming trailing spaces, until the name fits the width minus
    // both paddings. If anything was cut and more than five characters remain, three more go and
    // "..." is added. For example, a fit stopping at "Living room ES" becomes "Living room...".
    if (lastWidth != width) {
      adjustedDeviceNameStr = deviceNameStr.trim()
      textPaint.getTextBounds(adjustedDeviceNameStr, 0, adjustedDeviceNameStr.length, deviceNameTextBounds)
      val spaceForText = (width - 2f * horizontalPadding)
      var dirty = false
      while (adjustedDeviceNameStr.isNotEmpty() && deviceNameTextBounds.width() > spaceForText) {
        dirty = true
        adjustedDeviceNameStr = adjustedDeviceNameStr.dropLast(1).trimEnd()
        textPaint.getTextBounds(adjustedDeviceNameStr, 0, adjustedDeviceNameStr.length, deviceNameTextBounds)
      }
      if (dirty && adjustedDeviceNameStr.length > 5) {
        adjustedDeviceNameStr = adjustedDeviceNameStr.dropLast(3)
        adjustedDeviceNameStr = adjustedDeviceNameStr.trimEnd() + "..."
      }
      lastWidth = width
    }

    textPaint.getTextBounds(adjustedDeviceNameStr, 0, adjustedDeviceNameStr.length, deviceNameTextBounds)
    deviceNameTextPos.x = horizontalPadding
    // bounds.top is negative, so the baseline lands far enough down for the top of the text to sit
    // at verticalPadding.
    deviceNameTextPos.y = textVertPos - deviceNameTextBounds.top

    // The row advances by the nominal text size, not the measured height, to stay in step with
    // desiredCellHeight.
    textVertPos += deviceNameTextSize + verticalPadding

    // Centres the image on horizontalPadding + imageCentreMargin. At density 2.0 that gives left
    // 30+40-20 = 50 and a centre at 70.
    val armedImageLeft = ((horizontalPadding + imageCentreMargin) - (armedImageSize / 2)).toInt()
    val armedImageTop = textVertPos.toInt()
    armedImageView.layout(armedImageLeft, armedImageTop, armedImageLeft + armedImageSize, armedImageTop + armedImageSize)
    // The tint is set only here, so colour changes from setDevice reach the image on the next
    // layout pass.
    armedImageView.setColorFilter(armedImageColor, PorterDuff.Mode.SRC_IN)

    textPaint.textSize = statusTextSize
    textPaint.typeface = mainTypeface
    textPaint.getTextBounds(statusStr, 0, statusStr.length, statusTextBounds)
    statusTextPos.x = horizontalPadding + imageCentreMargin + subTextMargin
    // Places the baseline so the middle of the text's bounds lines up with the middle of the image
    // row.
    statusTextPos.y = textVertPos + (armedImageSize / 2f) - statusTextBounds.top - (statusTextBounds.height() / 2)

    textPaint.textSize = stateTextSize
    textPaint.typeface = mainTypeface
    textPaint.getTextBounds(stateStr, 0, stateStr.length, stateTextBounds)
    // The state text starts one horizontalPadding after the measured width of the Status label.
    stateTextPos.x = statusTextPos.x + statusTextBounds.width() + horizontalPadding
    stateTextPos.y = textVertPos + (armedImageSize / 2f) - stateTextBounds.top - (stateTextBounds.height() / 2)

    // The switch gets at most switchWidth and the full cell height. It is right-aligned inside the
    // padding and centred on the image row.
    switch_.measure(View.MeasureSpec.makeMeasureSpec(switchWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
    val w = switch_.measuredWidth
    val h = switch_.measuredHeight
    val l = Math.rint((width - horizontalPadding - w).toDouble()).toInt()
    val t = (textVertPos + armedImageSize / 2f - h / 2).toInt()
    switch_.layout(l, t, l + w, t + h)

    textVertPos += armedImageSize + verticalPadding

    // The panel spans from the left padding to width minus padding. Its height is always the
    // panel's desiredCellHeight, whatever height onMeasure returned.
    remoteAlertsPanel.layout(horizontalPadding.toInt(), textVertPos.toInt(), (horizontalPadding.toInt() + width - 2f * horizontalPadding).toInt(), (textVertPos + remoteAlertsPanel.desiredCellHeight).toInt())

    layoutOverlay(width, height)
  }

  /**
   * onLayout also uses the shared Paint for measuring, so size, typeface and colour are set again
   * before each string is drawn.
   */
  override fun onDraw(canvas: Canvas) {
    textPaint.strokeWidth = 1f
    textPaint.style = Paint.Style.FILL
    textPaint.textSize = deviceNameTextSize
    textPaint.typeface = mainTypeface
    textPaint.color = strongTextColor
    canvas.drawText(adjustedDeviceNameStr, deviceNameTextPos.x, deviceNameTextPos.y, textPaint)

    textPaint.textSize = statusTextSize
    textPaint.typeface = mainTypeface
    textPaint.color = dimTextColor
    canvas.drawText(statusStr, statusTextPos.x, statusTextPos.y, textPaint)

    textPaint.textSize = stateTextSize
    textPaint.typeface = mainTypeface
    textPaint.color = stateTextColor
    canvas.drawText(stateStr, stateTextPos.x, stateTextPos.y, textPaint)
  }

  fun setDevice(device: CloudDevice.FullDetails) {
    deviceId = device.main.id

    // Models that contain "ESP32" get the first four characters of the id added; for example,
    // model "ESP32-CAM" with id "a1b2c3" shows as "ESP32-CAM-a1b2".
    val newName = if (device.main.model.contains("ESP32")) device.main.model + "-" + deviceId.take(4) else device.main.model
    if (deviceNameStr != newName) {
      deviceNameStr = newName
      // Resets lastWidth so the next onLayout refits the new name even if the width has not
      // changed.
      lastWidth = -1
    }

    if (device.main.state == CloudDeviceDetails.State.Armed) {
      armedImageColor = armedColor
      stateStr = "Armed"
      stateTextColor = strongTextColor
    } else {
      armedImageColor = disarmedColor
      stateStr = "Disarmed"
      stateTextColor = dimTextColor
    }

    switch_.isChecked = device.monitoringEnabled

    // Runs after the state branch, so turning monitoring off overrides any armed state with
    // "Unknown" and the dim colours.
    if (!device.monitoringEnabled) {
      armedImageColor = disarmedColor
      stateStr = "Unknown"
      stateTextColor = dimTextColor
    }

    remoteAlertsPanel.setDevice(device)
  }

  /**
   * Set during construction, before initialize attaches it to the panel on the first measure.
   */
  private val alertButtonHandler = View.OnClickListener {
    adapterListener.onAlertsCleared(deviceId)
  }

  companion object {
    private const val TAG = "RemoteDeviceView"
    const val adapterViewTypeId = 7005
  }
}
