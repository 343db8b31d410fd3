/*
 * Base row view that draws a title and an optional subtitle straight onto the canvas rather than
 * through child views. Initialization is deferred to the first onMeasure. onMeasure picks a fixed
 * row height, and onLayout derives text sizes and measures text bounds with the shared textPaint.
 * positionText turns those bounds into baselines, and onDraw paints the text and an optional
 * divider. Subclasses extend initialize to add child views and override the size and position
 * hooks.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.annotation.CallSuper
import kotlin.math.min
import kotlin.math.round
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.AppTheme.Element

open class LabelCell(theme: AppTheme, context: Context) : BaseCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 2
    }

    /**
     * Pixel values converted from dp with the current display density; for example, at density 3
     * this padding is 60 px.
     */
    internal val horizPadding: Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    internal val desiredCellHeight =
        round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics)).toInt()
    internal val desiredCellHeightWithSubtitle =
        round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics)).toInt()
    internal val standardTextHeight =
        round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)).toInt()
    internal val titleVerticalPadding: Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    var title = ""
    var subTitle = ""
    /**
     * -1 means no manual colour, and onDraw then uses contentColor.
     */
    internal var manualTitleColor = -1

    internal var contentColor: Int = 0
    internal var subTitleColor: Int = 0

    /**
     * Guards the lazy initialize call in onMeasure so child views are added only once.
     */
    internal var initDone = false

    internal var titleTextSize: Float = 0f
    internal var subTitleTextSize: Float = 0f

    /**
     * Shared by text measuring in onLayout and drawing in onDraw; each use sets textSize first
     * because the other may have changed it.
     */
    internal var textPaint: Paint = Paint()
    internal var titleTextPos = PointF()
    internal val titleTextBounds = Rect()
    internal var subTitleTextPos = PointF()
    internal val subTitleTextBounds = Rect()

    var drawDivider = false
    private var mCenterTitle = false

    init {
        textPaint.apply {
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
        }
    }

    override fun updateTheme() {
        setThemeColors()
        requestLayout()
    }

    override fun setThemeColors() {
        contentColor = theme.color(Element.menuText)
        subTitleColor = theme.color(Element.settingsDescText)

        setBackgroundColor(theme.color(Element.cellBackground))
    }

    @CallSuper
    internal open fun initialize() {
        // ViewGroups skip onDraw by default; clearing this flag lets the text be drawn.
        setWillNotDraw(false)
        setThemeColors()
        initDone = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!initDone) {
            initialize()
        }

        // Unconstrained width falls back to a very large value
        var width = 10000
        // Subtitle rows get the taller height; AT_MOST caps it (150 px wanted with 120 offered
        // gives 120), and UNSPECIFIED leaves it as is.
        var height = if (subTitle.isBlank()) desiredCellHeight else desiredCellHeightWithSubtitle
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        when (heightMode) {
            View.MeasureSpec.AT_MOST -> height = min(height, heightSize)
            View.MeasureSpec.EXACTLY -> height = heightSize
        }
        when (widthMode) {
            View.MeasureSpec.UNSPECIFIED -> width = 10000
            View.MeasureSpec.AT_MOST -> width = min(width, widthSize)
            View.MeasureSpec.EXACTLY -> width = widthSize
        }
        setMeasuredDimension(
            width,
            height
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val emptyStripWidth = r - l
        val emptyStripHeight = b - t

        titleTextSize = getTextSize(emptyStripWidth, emptyStripHeight)
        // Must follow the title size, since the default subtitle size is derived from
        // titleTextSize.
        subTitleTextSize = getSubTitleTextSize(emptyStripWidth, emptyStripHeight)

        val textLeft = round(horizPadding).toInt()
        textPaint.textSize = titleTextSize
        textPaint.getTextBounds(title, 0, title.length, titleTextBounds)

        if (subTitle.isNotBlank()) {
            textPaint.textSize = subTitleTextSize
            textPaint.getTextBounds(subTitle, 0, subTitle.length, subTitleTextBounds)
        }

        positionText(l, t, r, b, textLeft)

        layoutOverlay(emptyStripWidth, emptyStripHeight)
    }

    override fun onDraw(canvas: Canvas) {
        textPaint.strokeWidth = 1f
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = titleTextSize
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(
            title, titleTextPos.x, titleTextPos.y,
            textPaint
        )
        if (subTitle.isNotBlank()) {
            textPaint.textSize = subTitleTextSize
            textPaint.color = subTitleColor
            canvas.drawText(
                subTitle, subTitleTextPos.x, subTitleTextPos.y,
                textPaint
            )
        }
        // The divider is drawn inset by horizPadding at height minus 2, then the paint is set back
        // to a 1 px fill.
        if (drawDivider) {
            textPaint.color = theme.color(Element.cellDivider)
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = 2f
            canvas.drawLine(
                horizPadding,
                height - textPaint.strokeWidth,
                width - horizPadding,
                height - textPaint.strokeWidth, textPaint
            )
            textPaint.strokeWidth = 1f
            textPaint.style = Paint.Style.FILL
        }

    }

    /**
     * Returns 20dp in pixels whatever the strip size; overrides may use the size arguments.
     */
    open fun getTextSize(emptyStripWidth: Int, emptyStripHeight: Int): Float {
        return standardTextHeight.toFloat()
    }

    /**
     * Default subtitle size is 60% of the current title size; for example, 60 px becomes 36 px.
     */
    open fun getSubTitleTextSize(emptyStripWidth: Int, emptyStripHeight: Int): Float {
        return titleTextSize * 0.6f
    }

    open fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        val emptyStripHeight = b - t
        if (mCenterTitle) {
            // Centring uses the full cell width and ignores the selectionLeft offset.
            titleTextPos.x = ((r - l) - titleTextBounds.width()) / 2f
        } else {
            titleTextPos.x = selectionLeft.toFloat()
        }
        subTitleTextPos.x = selectionLeft.toFloat()
        if (subTitle.isBlank()) {
            // The bounds top is negative above the baseline, so this centres the glyph box: height
            // 150, top −45 and box height 60 give a baseline of 90, so the glyphs span 45 to 105.
            titleTextPos.y =
                (emptyStripHeight / 2f) - titleTextBounds.top - (titleTextBounds.height() / 2)
        } else {
            // With a subtitle, the title's top edge sits 20% down and the subtitle baseline sits
            // 80% down.
            titleTextPos.y = emptyStripHeight * 0.2f - titleTextBounds.top
            subTitleTextPos.y = emptyStripHeight - emptyStripHeight * 0.2f
        }
    }

    fun setCenterTitle(value: Boolean) {
        mCenterTitle = value
        // Needs a layout pass because the title's x position is computed in positionText.
        requestLayout()
    }

    fun setManualTitleColor(value: Int) {
        manualTitleColor = value
        requestLayout()
    }

    /**
     * Clears the text, the centring and the manual colour; drawDivider and the theme colours keep
     * their values.
     */
    override fun resetToDefaults() {
        mCenterTitle = false
        manualTitleColor = -1
        title = ""
        subTitle = ""
    }

}
