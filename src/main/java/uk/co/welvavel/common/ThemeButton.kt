/*
 * Draws a two-sided toggle: a rounded outline split by a vertical line at the centre, with an icon
 * and an optional title in each half. The selected half uses the theme's medium text colour and
 * the other half a 50% blend toward dimTo. onLayout sizes the icons, picks a text size and decides
 * whether the titles fit beside the icons, storing positions and showText for onDraw.
 * updateForState recolours and invalidates when the pressed state or lhsSelected changes, or when
 * updateTheme is called. Titles, textSize and fullWidth only affect geometry at the next layout.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.ColorUtils

class ThemeButton(theme: AppTheme, context: Context) : PressableViewGroup(context, null, 0) {
    private var centerX: Float = 0f

    private var theme: AppTheme = theme

    /**
     * Setting this recolours both halves at once through onPressedStateChanged.
     */
    var lhsSelected: Boolean = true
        set(value) {
            field = value
            onPressedStateChanged()
        }

    lateinit var lhsImageView: ImageView
    lateinit var rhsImageView: ImageView
    /**
     * Zero means the text size is derived from the icon size in onLayout.
     */
    var textSize: Float = 0f
    var lhsTitle = ""
    var rhsTitle = ""
    private var textPaint: Paint = Paint()
    private var lhsTextPos = PointF()
    private var rhsTextPos = PointF()
    private var borderRect = RectF()
    private var generalPaint = Paint()
    private var lhsColor: Int = 0
    private var rhsColor: Int = 0
    internal val padding =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.displayMetrics)
    private val imageToTextPadding = 2 * padding
    private val lineWidth =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, resources.displayMetrics)
    private var drawColor: Int = 0
    private var dimToColor: Int = 0
    private var showText = true
    private var textBounds = Rect()
    /**
     * onLayout allows shrink-to-fit only when the laid-out width is above fullWidth minus 3 px.
     */
    var fullWidth = 0f
    var cornerRadius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 20.0f,
        resources.displayMetrics
    )

    init {
        setWillNotDraw(false)

        lhsImageView = ImageView(context)
        addView(lhsImageView)

        rhsImageView = ImageView(context)
        addView(rhsImageView)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = lineWidth
        updateForState()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)

        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        // EXACTLY keeps the given size, AT_MOST caps it at 100 px and UNSPECIFIED uses exactly 100
        // px; width follows the same rule.
        when (heightMode) {
            View.MeasureSpec.EXACTLY -> {}
            View.MeasureSpec.AT_MOST -> heightSize = Math.min(100, heightSize)
            else -> heightSize = 100
        }

        when (widthMode) {
            View.MeasureSpec.EXACTLY -> {}
            View.MeasureSpec.AT_MOST -> widthSize = Math.min(100, widthSize)
            else -> widthSize = 100
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val elw = (r - l).toFloat()
        val ew = elw / 2
        val eh = ((b - t).toFloat())
        // The icon side is the smaller of 80% of a half's width and a third of the height, e.g.
        // 400x90 gives min(160, 30) = 30.
        val size = Math.min(ew * 0.8f, eh / 3)

        centerX = ew
        // Width left for a title within one half, e.g. ew 200, padding 10, gap 20 and size 30 give
        // 200 - 20 - 20 - 30 = 130.
        val sp = ew - padding * 2 - imageToTextPadding - size
        val ts = size / 2
        textPaint.textSize = ts
        // The default text size is half the icon side.
        val baseTextSize = if (textSize != 0f) textSize else ts
        textPaint.textSize = baseTextSize

        textPaint.getTextBounds(lhsTitle, 0, lhsTitle.length, textBounds)
        val lhsTextWidth = textBounds.width()
        textPaint.getTextBounds(rhsTitle, 0, rhsTitle.length, textBounds)
        val rhsTextWidth = textBounds.width()

        // The wider title drives fitting, so both sides share one text size.
        var maxWidth = lhsTextWidth
        var maxTextTitle = lhsTitle

        if (rhsTextWidth > maxWidth) {
            maxWidth = rhsTextWidth
            maxTextTitle = rhsTitle
        }

        if (elw > fullWidth - 3 && maxWidth > sp) {
            // sizeFontToFit leaves the paint at the largest whole size from 100 down at which the
            // widest title is narrower than sp, so this can also enlarge the text.
            textBounds = Utils.sizeFontToFit(textPaint, maxTextTitle, sp, 1000f)
            maxWidth = textBounds.width()
        }
        // Re-measures at the final paint size; textBounds then holds the widest title's bounds,
        // which are used for the block width and the vertical centring.
        textPaint.getTextBounds(maxTextTitle, 0, maxTextTitle.length, textBounds)

        // Half centres sit at a quarter and three quarters of the width.
        val lhsCenterX = ew / 2
        val rhsCenterX = elw * 3 / 4

        val spareHeight = eh - size
        val imty = Math.rint((spareHeight / 2).toDouble()).toFloat().toInt()

        // If the widest title still does not fit, titles are hidden and each icon is centred alone
        // in its half.
        if (maxWidth > sp) {
            showText = false

            val hs = size / 2
            var lcx = Math.rint((lhsCenterX - hs).toDouble()).toFloat().toInt()
            lhsImageView.layout(
                lcx,
                imty,
                Math.rint((lcx + size).toDouble()).toFloat().toInt(),
                Math.rint((imty + size).toDouble()).toFloat().toInt()
            )
            lcx = Math.rint((rhsCenterX - hs).toDouble()).toFloat().toInt()
            rhsImageView.layout(
                lcx,
                imty,
                Math.rint((lcx + size).toDouble()).toFloat().toInt(),
                Math.rint((imty + size).toDouble()).toFloat().toInt()
            )
        } else {
            showText = true

            // Half the width of the icon, the gap and the widest title, so each block is centred
            // in its half and both titles start at the same offset from their icons.
            val tbWidth =
                (imageToTextPadding + size + textBounds.width()) / 2

            val lhsLeft = lhsCenterX - tbWidth

            var lcx = Math.rint(lhsLeft.toDouble()).toFloat().toInt()
            lhsImageView.layout(
                lcx,
                imty,
                Math.rint((lcx + size).toDouble()).toFloat().toInt(),
                Math.rint((imty + size).toDouble()).toFloat().toInt()
            )

            lhsTextPos.x = lhsLeft + imageToTextPadding + size
            // Since top is negative above the baseline, this puts the text's vertical centre at
            // mid-height, e.g. top -20 and height 24 give a baseline of eh/2 + 8.
            lhsTextPos.y = (eh / 2) - textBounds.top - textBounds.height() / 2

            //rhs
            val rhsLeft = rhsCenterX - tbWidth
            lcx = Math.rint(rhsLeft.toDouble()).toFloat().toInt()
            rhsImageView.layout(
                lcx,
                imty,
                Math.rint((lcx + size).toDouble()).toFloat().toInt(),
                Math.rint((imty + size).toDouble()).toFloat().toInt()
            )

            rhsTextPos.x = rhsLeft + imageToTextPadding + size
            rhsTextPos.y = lhsTextPos.y
        }

        val lw2 = lineWidth / 2
        // The outline is inset by half the stroke so the line is not clipped at the view edges.
        borderRect.set(lw2, lw2, elw - lw2, eh - lw2)
    }

    override fun onDraw(canvas: Canvas) {
        if (showText) {
            textPaint.color = lhsColor
            canvas.drawText(lhsTitle, lhsTextPos.x, lhsTextPos.y, textPaint)
            textPaint.color = rhsColor
            canvas.drawText(rhsTitle, rhsTextPos.x, rhsTextPos.y, textPaint)
        }
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, generalPaint)
        canvas.drawLine(centerX, borderRect.top, centerX, borderRect.bottom, generalPaint)
    }

    override fun onPressedStateChanged() {
        updateForState()
    }

    protected fun updateForState() {
        drawColor = theme.color(AppTheme.Element.medText)
        dimToColor = theme.color(AppTheme.Element.dimTo)
        val midColor = ColorUtils.blendARGB(drawColor, dimToColor, 0.5f)
        if (isUserPressed) {
            // While pressed, both halves and the outline take midColor.
            drawColor = midColor
        }
        if (lhsSelected) {
            lhsColor = drawColor
            rhsColor = midColor
        } else {
            lhsColor = midColor
            rhsColor = drawColor
        }
        generalPaint.color = drawColor
        // SRC_IN paints the colour only where the image has alpha, tinting the icon's shape.
        lhsImageView.setColorFilter(lhsColor, PorterDuff.Mode.SRC_IN)
        rhsImageView.setColorFilter(rhsColor, PorterDuff.Mode.SRC_IN)
        invalidate()
    }

    fun updateTheme() {
        updateForState()
    }
}
