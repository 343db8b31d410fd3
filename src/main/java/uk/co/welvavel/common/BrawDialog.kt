/*
 * Draws a modal dialog as a full-size view group laid over the activity's root view: a dimmed
 * backdrop, a rounded panel with a title bar, a content view in the middle and one, two or three
 * buttons along the bottom. Measuring calls preCalcSize, which computes every rectangle and text
 * position. Layout then places the content view, and drawing paints from those stored rectangles.
 * Touches set the pressed flags, and updateForState turns the flags and the theme into colours.
 * Releasing a pressed button removes the dialog and hands the choice once to the completion
 * handler given to showMe.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import kotlin.math.min

/**
 * Dialog
 *
 *  vgroup added over the activity's root view.
 *  max dimension, option to pass in value.
 *
 *  canvas: set the screen up, clip rect title.
 */
open class BrawDialog(theme: AppTheme, context: Context, activity: Activity) : ViewGroup(context, null, 0) {
    /**
     * Layout choice: right button only, left and right halves, or three equal thirds.
     */
    enum class Buttons {
        rhs, lhsAndRhs, lhsMiddleRhs
    }

    /**
     * Reported to the completion handler. The middle value is only reachable in the three-button
     * layout, because the other layouts zero the middle rectangles.
     */
    enum class ButtonChoice {lhs, middle, rhs}

    protected var theme: AppTheme

    val activity: Activity

    private var dialogBackgroundColor = 0
    /**
     * Colour that pressed buttons and labels are blended toward, read from the theme in
     * updateForState.
     */
    private var dimToColor = 0

    private var titleBackgroundColor = 0
    private var titleColor = 0
    private var lhsButtonColor = 0
    private var lhsButtonLabelColor = 0

    private var rhsButtonColor = 0
    private var rhsButtonLabelColor = 0
    private var middleButtonColor = 0

    private var middleButtonLabelColor = 0

    var isDialogShown = false

    /**
     * These four are pixel sizes converted from 20, 50, 2 and 400 dp in init. At density 3 they
     * come to 60, 150, 6.0 and 1200 px.
     */
    private val cornerRadius: Int
    private val titleHeight: Int
    private val lineWidth: Float
    private val defaultMaxDimension: Int

    /**
     * Caps the panel's width and its default height. init resets it to defaultMaxDimension, so a
     * value set before construction finishes does not survive.
     */
    var maxDimension =0

    /**
     * Sizing overrides read by preCalcSize. A custom width is still capped at 90% of the available
     * width. For content height, customCenterHeight wins over customCenterHeight_percent, which
     * wins over the getCustomContentHeight hook. A non-zero customTop replaces vertical centring.
     */
    var customWidth = 0
    var customCenterHeight = 0
    var customCenterHeight_percent= 0
    var customContentHeight = false
    var customTop = 0

    /**
     * Set only in updateForState, true for the Standard theme, and makes onDraw stroke an outline
     * around the panel.
     */
    private var drawBorder = false
    /**
     * Each visible part has a drawn rect and a smaller clip rect. Each drawn rect reaches
     * cornerRadius past its clip edge, so clipping hides the rounded corners that would otherwise
     * sit at an inner seam.
     */
    private var dialogRect = RectF()
    private var titleRect = RectF()
    private var titleClipRect = RectF()
    private var lhsButtonRect = RectF()
    private var lhsButtonClipRect = RectF()

    private var rhsButtonRect = RectF()
    private var rhsButtonClipRect = RectF()
    private var middleButtonRect = RectF()
    private var middleButtonClipRect = RectF()
    /**
     * Public area between the title bar and the button bar that the content view is laid out into.
     */
    var centerRect = RectF()

    private var titleTextPos = PointF()
    private var lhsButtonTextPos = PointF()
    private var rhsButtonTextPos = PointF()
    private var middleButtonTextPos = PointF()

    /**
     * Horizontal centre and third points of the panel, used for the button splits and the vertical
     * separator lines.
     */
    private var dialogCenterX = 0f
    private var dialogFirstThirdX = 0f
    private var dialogSecondThirdX = 0f

    /**
     * Press flags set by onTouchEvent. updateForState reads them to darken the pressed button, and
     * a release only fires a click for the button that is still flagged.
     */
    var isPressedLhs = false
    var isPressedRhs = false
    var isPressedMiddle = false

    /**
     * True selects the right button alone and false selects left and right. The three-button
     * layout can only be chosen by assigning buttons directly, and a later write to singleButton
     * overwrites it.
     */
    var singleButton: Boolean = false
        set(value) {
            field = value
            buttons = if (singleButton) Buttons.rhs else Buttons.lhsAndRhs
        }
    var buttons = Buttons.rhs

    private var generalPaint = Paint()

    private var centerView: View? = null

    var lhsButtonText = "CANCEL"
    var rhsButtonText = "OKAY"
    var middleButtonText = "OTHER"
    var titleText = "BRAW"

    interface CompletionFunctor {
        fun onComplete(button: ButtonChoice)
    }

    /**
     * Handler for the current showing. It is cleared before it is called so that one showing
     * reports at most one choice.
     */
    private var mCompletionFunctor: CompletionFunctor? = null

    init {
        this.theme = theme
        this.activity = activity
        // Rounds the dp-to-pixel conversion to the nearest whole pixel. At density 2.75, 20 dp
        // gives 55 px and 50 dp gives 137.5, which rounds to 138.
        cornerRadius = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            20f,
            resources.displayMetrics).toDouble()).toFloat().toInt()
        titleHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            50f,
            resources.displayMetrics).toDouble()).toFloat().toInt()
        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            2f,
            resources.displayMetrics)
        defaultMaxDimension =
            Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics)
                .toDouble()).toFloat().toInt()
        // Goes through the setter so that buttons starts as the single right button.
        singleButton = true

        init(context)
    }

    protected fun init(context: Context) {
        setWillNotDraw(false)
        // Each call to init restores the default cap, including a call from a subclass.
        maxDimension = defaultMaxDimension

        // DIM
        setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK,
            (0.5f + (255 * 0.4f)).toInt()))
        generalPaint.isAntiAlias = true
        // With centre alignment, each text x position computed in preCalcSize is the horizontal
        // middle of its label.
        generalPaint.textAlign = Paint.Align.CENTER

        // center view
        centerView = View(context)
        // Placeholder content view, so that centerView is never null during measure and layout
        // until setCenterView replaces it.
        addView(centerView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        var wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        var hSize = MeasureSpec.getSize(heightMeasureSpec)
        // With EXACTLY the given size is kept. With AT_MOST the size becomes the smaller of the
        // limit and 100 px. With UNSPECIFIED it becomes 100 px. The final size is what preCalcSize
        // fits the panel into.
        when (hMode) {
            MeasureSpec.AT_MOST -> {
                hSize = min(100, hSize)
            }

            MeasureSpec.EXACTLY -> { }
            MeasureSpec.UNSPECIFIED -> hSize = 100
        }
        when (wMode) {
            MeasureSpec.AT_MOST -> {
                wSize = min(100, wSize)
            }

            MeasureSpec.EXACTLY -> { }
            MeasureSpec.UNSPECIFIED -> wSize = 100
        }
        preCalcSize(wSize, hSize)
        setMeasuredDimension(wSize, hSize)
    }

    private fun preCalcSize(w: Int, h: Int) {
        // Half the line width is added around the panel so that strokes drawn on its edge stay
        // inside the computed bounds.
        val borderBuffer = this.lineWidth / 2f
        val width: Float
        val height: Float
        val maxWidth = w.toFloat()
        val maxHeight = h.toFloat()
        // Example for an available width of 1080 with maxDimension 1100: with no custom width the
        // panel is min(1100, 864) = 864 wide. A customWidth of 1000 would give min(972, 1000) =
        // 972.
        width = if (customWidth > 0) {
            min(0.9f * maxWidth, customWidth.toFloat())
        } else {
            min(maxDimension.toFloat(), 0.8f * maxWidth)
        }
        var contentHeight = 0
        if (customCenterHeight > 0) {
            contentHeight = customCenterHeight
        }
        else if (customCenterHeight_percent > 0) {
            contentHeight = (h.toDouble() * customCenterHeight_percent / 100).toInt()
        }
        else if (customContentHeight) {
            // Passes the panel width already chosen, so a subclass can size its content to that
            // width.
            contentHeight = getCustomContentHeight(width.toInt(),h)
        }
        // A content height adds two title heights, one for the title bar and one for the button
        // bar, capped at 90% of the height. Otherwise the height is 80% of the shorter side,
        // capped by maxDimension.
        height = if (contentHeight > 0) {
            min(0.9f * maxHeight, (contentHeight + titleHeight * 2).toFloat())
        } else {
            min(maxDimension.toFloat(), 0.8f * min(w, h).toFloat())
        }
        val newW = width + 2 * borderBuffer
        val newH = height + borderBuffer
        // The left edge always centres the panel horizontally. The top edge centres it vertically
        // unless customTop is non-zero, and then that value is taken directly as the top edge in
        // pixels.
        val l = (w - newW) / 2
        val t = if (customTop == 0) {
            (h - newH) / 2
        } else {
            customTop.toFloat()
        }
        val r = l + newW
        val b = t + newH

        // Size
        dialogCenterX = l + newW / 2f
        dialogFirstThirdX = l + newW / 3f
        dialogSecondThirdX = l + 2 * newW / 3f
        dialogRect[l, t, r] = b
        // The title rect reaches cornerRadius below the title bar. Clipping it at t + titleHeight
        // leaves rounded top corners and a square bottom edge.
        titleRect[l, t, r] = t + titleHeight + cornerRadius
        titleClipRect[titleRect.left, titleRect.top, titleRect.right] = t + titleHeight
        // The button bar takes the bottom titleHeight pixels of the panel.
        val buttonTop = b - titleHeight
        if (buttons == Buttons.rhs) {
            // Zeroed rects are empty, so RectF.contains returns false for them. This keeps touches
            // from selecting buttons that are not drawn.
            lhsButtonRect[0f, 0f, 0f] = 0f
            lhsButtonClipRect[0f, 0f, 0f] = 0f
            middleButtonRect[0f, 0f, 0f] = 0f
            middleButtonClipRect[0f, 0f, 0f] = 0f
            rhsButtonRect[l, buttonTop - cornerRadius, r] = buttonTop + titleHeight
            rhsButtonClipRect[rhsButtonRect.left, buttonTop, rhsButtonRect.right] = rhsButtonRect.bottom
        } else if (buttons == Buttons.lhsAndRhs) {
            middleButtonRect[0f, 0f, 0f] = 0f
            middleButtonClipRect[0f, 0f, 0f] = 0f
            // Each half reaches cornerRadius upward and past the centre line. Only its outer
            // bottom corner stays rounded once it is clipped at the bar top and at dialogCenterX.
            lhsButtonRect[l, buttonTop - cornerRadius, dialogCenterX + cornerRadius] =
                buttonTop + titleHeight
            lhsButtonClipRect[lhsButtonRect.left, buttonTop, dialogCenterX] =
                lhsButtonRect.bottom
            rhsButtonRect[dialogCenterX - cornerRadius, buttonTop - cornerRadius, r] =
                buttonTop + titleHeight
            rhsButtonClipRect[dialogCenterX, buttonTop, rhsButtonRect.right] =
                rhsButtonRect.bottom
        } else {
            lhsButtonRect[l, buttonTop - cornerRadius, dialogFirstThirdX + cornerRadius] =
                buttonTop + titleHeight
            lhsButtonClipRect[lhsButtonRect.left, buttonTop, dialogFirstThirdX] =
                lhsButtonRect.bottom
            middleButtonRect[dialogFirstThirdX - cornerRadius,
                buttonTop - cornerRadius,
                dialogSecondThirdX + cornerRadius] = buttonTop + titleHeight
            middleButtonClipRect[dialogFirstThirdX, buttonTop, dialogSecondThirdX] =
                middleButtonRect.bottom
            rhsButtonRect[dialogSecondThirdX - cornerRadius, buttonTop - cornerRadius, r] =
                buttonTop + titleHeight
            rhsButtonClipRect[dialogSecondThirdX, buttonTop, rhsButtonRect.right] =
                rhsButtonRect.bottom
        }
        // The content area is inset by half a line on each side and at the bottom. This keeps it
        // clear of the border and of the divider drawn just below it.
        centerRect[l + borderBuffer, t + titleHeight, r - borderBuffer] =
            buttonTop - borderBuffer
        // The content view may be narrower than the area but must fill its full height.
        centerView!!.measure(MeasureSpec.makeMeasureSpec(Math.rint(centerRect.width().toDouble()).toFloat()
            .toInt(),
            MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(Math.rint(centerRect.height().toDouble()).toFloat()
                .toInt(),
                MeasureSpec.EXACTLY))
        // One text measurement, made with the title text, positions every label. The baseline is
        // moved from each clip rect's centre by the returned rect's top and half its height, so
        // button labels share the title's vertical offset.
        val rect: Rect = Utils.sizeFontToFit(generalPaint,
            titleText,
            1000f,
            titleHeight / 4f)
        titleTextPos.x = dialogRect.centerX()
        titleTextPos.y = titleClipRect.centerY() - rect.top - rect.height() / 2
        lhsButtonTextPos.x = lhsButtonClipRect.centerX()
        lhsButtonTextPos.y = lhsButtonClipRect.centerY() - rect.top - rect.height() / 2
        middleButtonTextPos.x = middleButtonClipRect.centerX()
        middleButtonTextPos.y = middleButtonClipRect.centerY() - rect.top - rect.height() / 2
        rhsButtonTextPos.x = rhsButtonClipRect.centerX()
        rhsButtonTextPos.y = rhsButtonClipRect.centerY() - rect.top - rect.height() / 2
    }

    override fun onLayout(changed: Boolean,
                          l: Int,
                          t: Int,
                          r: Int,
                          b: Int) {
        // The content view's left, top and right edges are rounded to whole pixels, and the bottom
        // is truncated.
        centerView!!.layout(Math.rint(centerRect.left.toDouble()).toFloat().toInt(),
            Math.rint(centerRect.top.toDouble()).toFloat().toInt(),
            Math.rint(centerRect.right.toDouble()).toFloat().toInt(),
            centerRect.bottom.toInt())
    }

    /**
     * Paints in a fixed order: panel fill, then title bar and title, then the left and middle
     * buttons when their layout is active, then the right button, then dividers and an optional
     * border. Later parts paint over earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = 0f
        generalPaint.color = dialogBackgroundColor
        canvas.drawRoundRect(dialogRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            generalPaint)
        // Save and restore limit each clip to one part. Otherwise every later draw would also be
        // clipped.
        canvas.save()
        generalPaint.color = titleBackgroundColor
        canvas.clipRect(titleClipRect)
        canvas.drawRoundRect(titleRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            generalPaint)
        canvas.restore()
        generalPaint.color = titleColor
        canvas.drawText(titleText, titleTextPos.x, titleTextPos.y, generalPaint)
        if (buttons == Buttons.lhsAndRhs || buttons == Buttons.lhsMiddleRhs) {
            canvas.save()
            generalPaint.color = lhsButtonColor
            canvas.clipRect(lhsButtonClipRect)
            canvas.drawRoundRect(lhsButtonRect,
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                generalPaint)
            canvas.restore()
            generalPaint.color = lhsButtonLabelColor
            canvas.drawText(lhsButtonText,
                lhsButtonTextPos.x,
                lhsButtonTextPos.y,
                generalPaint)
            if (buttons == Buttons.lhsMiddleRhs) {
                canvas.save()
                generalPaint.color = middleButtonColor
                canvas.clipRect(middleButtonClipRect)
                canvas.drawRoundRect(middleButtonRect,
                    cornerRadius.toFloat(),
                    cornerRadius.toFloat(),
                    generalPaint)
                canvas.restore()
                generalPaint.color = middleButtonLabelColor
                canvas.drawText(middleButtonText,
                    middleButtonTextPos.x,
                    middleButtonTextPos.y,
                    generalPaint)
            }
        }
        canvas.save()
        generalPaint.color = rhsButtonColor
        canvas.clipRect(rhsButtonClipRect)
        canvas.drawRoundRect(rhsButtonRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            generalPaint)
        canvas.restore()
        generalPaint.color = rhsButtonLabelColor
        canvas.drawText(rhsButtonText,
            rhsButtonTextPos.x,
            rhsButtonTextPos.y,
            generalPaint)
        // The horizontal divider runs along the top of the button bar. It uses the title bar
        // colour at the configured line width.
        generalPaint.color = titleBackgroundColor
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = lineWidth
        canvas.drawLine(dialogRect.left + lineWidth / 2,
            centerRect.bottom + lineWidth / 2,
            dialogRect.right - lineWidth / 2,
            centerRect.bottom + lineWidth / 2,
            generalPaint)
        // The vertical separators match the seams used for the button clip rects in preCalcSize.
        if (buttons == Buttons.lhsAndRhs) {
            canvas.drawLine(dialogCenterX,
                centerRect.bottom + lineWidth / 2,
                dialogCenterX,
                dialogRect.bottom - lineWidth / 2,
                generalPaint)
        } else if (buttons == Buttons.lhsMiddleRhs) {
            canvas.drawLine(dialogFirstThirdX,
                centerRect.bottom + lineWidth / 2,
                dialogFirstThirdX,
                dialogRect.bottom - lineWidth / 2,
                generalPaint)
            canvas.drawLine(dialogSecondThirdX,
                centerRect.bottom + lineWidth / 2,
                dialogSecondThirdX,
                dialogRect.bottom - lineWidth / 2,
                generalPaint)
        }
        // The outline is a stroke centred on the panel edge. Half of it falls in the border buffer
        // added in preCalcSize.
        if (drawBorder) {
            generalPaint.color = titleBackgroundColor
            generalPaint.style = Paint.Style.STROKE
            generalPaint.strokeWidth = lineWidth
            canvas.drawRoundRect(dialogRect,
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                generalPaint)
        }
    }

    //
    // Click response
    //
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every down, move, up and cancel event returns true. This consumes touches anywhere on
        // the overlay, so views underneath get none of them while it is shown.
        val eX = event.x
        val eY = event.y
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The checks run in order left, right, middle, and the first clip rect containing
                // the point wins. A down outside every button leaves the flags unchanged.
                when {
                    lhsButtonClipRect.contains(eX, eY) -> {
                        isPressedLhs = true
                        isPressedRhs = false
                        isPressedMiddle = false
                    }
                    rhsButtonClipRect.contains(eX, eY) -> {
                        isPressedLhs = false
                        isPressedRhs = true
                        isPressedMiddle = false
                    }
                    middleButtonClipRect.contains(eX, eY) -> {
                        isPressedLhs = false
                        isPressedRhs = false
                        isPressedMiddle = true
                    }
                }
                updateForState()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving onto another button keeps the original flag. A release there then finds
                // that button's flag false and fires nothing.
                if (!lhsButtonClipRect.contains(eX, eY) &&
                    !rhsButtonClipRect.contains(eX, eY) &&
                    !middleButtonClipRect.contains(eX, eY)) {
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A release fires a click only when it lands in the same button that was pressed.
                // The flags are cleared and colours refreshed before the click, which removes the
                // dialog.
                if (lhsButtonClipRect.contains(eX, eY)) {
                    val isDown = isPressedLhs
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                    if (isDown) {
                        performLhsClick()
                    }
                } else if (rhsButtonClipRect.contains(eX, eY)) {
                    val isDown = isPressedRhs
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                    if (isDown) {
                        performRhsClick()
                    }
                } else if (middleButtonClipRect.contains(eX, eY)) {
                    val isDown = isPressedMiddle
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                    if (isDown) {
                        performMiddleClick()
                    }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressedLhs = false
                isPressedRhs = false
                isPressedMiddle = false
                updateForState()
                return true
            }
            else -> {
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Show / Hide
     */
    open fun showMe() {
        // Removing first avoids adding a view that already has a parent, which ViewGroup.addView
        // rejects.
        if (isDialogShown) {
            removeMe()
        }
        // Refreshes the colours from the current theme before the first draw.
        updateForState()
        val rootView: ViewGroup = activity.window.decorView.rootView as ViewGroup
        val height: Int = rootView.height
        val width: Int = rootView.width
        rootView.addView(this)
        // Lays the overlay out at the root's current size at once, so it covers the screen before
        // the requested layout pass runs.
        layout(0, 0, width, height)
        rootView.requestLayout()
        requestLayout()
        invalidate()
        isDialogShown = true
    }

    /**
     * Stores the handler before showing. The no-argument showMe leaves any earlier stored handler
     * in place.
     */
    fun showMe(completionHandler: CompletionFunctor) {
        mCompletionFunctor = completionHandler
        showMe()
    }

    /**
     * Does not clear the completion handler, so a dialog removed this way and shown again still
     * reports to the same handler.
     */
    open fun removeMe() {
        val rootView: ViewGroup = activity.window.decorView.rootView as ViewGroup
        rootView.removeView(this)
        rootView.requestLayout()
        isDialogShown = false
    }

    /**
     * Recomputes every colour from the theme each time. A theme change therefore shows on the next
     * press or showing. A pressed button and its label are blended 30% of the way toward dimTo.
     */
    protected open fun updateForState() {
        dimToColor = theme.color(AppTheme.Element.dimTo)
        titleBackgroundColor = theme.color(AppTheme.Element.menu)
        titleColor = theme.color(AppTheme.Element.lightText)
        lhsButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        rhsButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        middleButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        lhsButtonColor = theme.color(AppTheme.Element.dialogBackground)
        rhsButtonColor = theme.color(AppTheme.Element.dialogBackground)
        middleButtonColor = theme.color(AppTheme.Element.dialogBackground)
        dialogBackgroundColor = theme.color(AppTheme.Element.dialogBackground)
        if (isPressedLhs) {
            lhsButtonColor = ColorUtils.blendARGB(lhsButtonColor, dimToColor, 0.3f)
            lhsButtonLabelColor = ColorUtils.blendARGB(lhsButtonLabelColor, dimToColor, 0.3f)
        }
        if (isPressedRhs) {
            rhsButtonColor = ColorUtils.blendARGB(rhsButtonColor, dimToColor, 0.3f)
            rhsButtonLabelColor = ColorUtils.blendARGB(rhsButtonLabelColor, dimToColor, 0.3f)
        }
        if (isPressedMiddle) {
            middleButtonColor = ColorUtils.blendARGB(middleButtonColor, dimToColor, 0.3f)
            middleButtonLabelColor = ColorUtils.blendARGB(middleButtonLabelColor, dimToColor, 0.3f)
        }
        // Reference equality is enough here, because each enum constant is a single instance.
        drawBorder = theme.name === AppTheme.Name.Standard

        invalidate()
    }

    protected fun performLhsClick() {
        // The dialog is removed and the handler dropped before the handler runs, so each handler
        // is called at most once and one it sets by showing the dialog again is kept.
        removeMe()
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.lhs)
    }

    /**
     * Same order as the left button. This one can be overridden by subclasses.
     */
    protected open fun performRhsClick() {
        removeMe()
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.rhs)
    }

    protected open fun performMiddleClick() {
        removeMe()
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.middle)
    }

    /**
     * setters
     */

    fun setCenterView(centerView: View) {
        // Swaps the content view. The requested layout re-runs onMeasure, so the new view is
        // measured into centerRect.
        removeView(this.centerView)
        this.centerView = centerView
        addView(centerView)
        requestLayout()
    }

    /**
     * Hook used only when customContentHeight is true and neither fixed content height is set. It
     * receives the panel width and the available height. A result of 0 or less means the default
     * height is used.
     */
    open fun getCustomContentHeight(w:Int,h:Int): Int {
        return 0
    }
}
