/*
 * Draws a pill-outlined button showing an image, a title or both, coloured from the theme and
 * dimmed while pressed or disabled. onLayout uses the view's height and the title's measured width
 * to decide whether text fits, places the image and computes the text baseline. onDraw then draws
 * only the text and the border, because the image is a child view. Setting a new title or image
 * requests layout so the decision is made again. onPressedStateChanged rereads the theme colours
 * and applies them to the text, the border and the image tint.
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

class RoundedButton(private val theme: AppTheme, context: Context) : PressableViewGroup(context) {

    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)
    var minWidthToShowText: Int = 0
    var leftAlignedImage: Boolean = false
    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
    /**
     * Gap between image and text, three times the 5dp padding.
     */
    var imageToTextPadding = 3 * padding
    private var dimToColor: Int = 0


    var textPaint: Paint = Paint()
    private var drawColor: Int = 0
    var textPos: PointF = PointF()
    var borderRect: RectF = RectF()
    private val generalPaint = Paint()
    private val textBounds = Rect()


    private var showText: Boolean = true
    private var hideImage: Boolean = false
    var imageView: ImageView


    var title = ""
        set(value) {
            if (value != field) {
                field = value
                requestLayout()
            }
        }


    init {

        setWillNotDraw(false)


        imageView = ImageView(context)
        addView(imageView)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = lineWidth


        // Applies the first colours here, since the base class calls this only when state changes.
        onPressedStateChanged()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var width = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        var height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)


        // Without an exact size the button is at most 100px in each direction, and exactly 100px
        // when unconstrained.
        when (heightMode) {
            MeasureSpec.AT_MOST -> height = Math.min(100, height)
            MeasureSpec.UNSPECIFIED -> height = 100
            MeasureSpec.EXACTLY -> {
            }
        }
        when (widthMode) {
            MeasureSpec.AT_MOST -> width = Math.min(100, width)
            MeasureSpec.UNSPECIFIED -> width = 100
            MeasureSpec.EXACTLY -> {
            }
        }

        setMeasuredDimension(width, height)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t

        var textX: Float


        // The image is a square half the view's height and the text size is half of that, so for
        // h=100 the image is 50px and the text 25px.
        val imageDim = h / 2.0f
        // At density 2.0 with w=300 and h=100, padding is 10px and the gap 30px, leaving 300 - 20
        // - 30 - 50 = 200px for text.
        val availTextWidth = w.toFloat() - 2 * padding - imageToTextPadding - if (hideImage) 0f else imageDim

        val centreX = w.toFloat() / 2.0f
        val imageTop =  Math.rint((h / 2.0f - imageDim / 2.0f).toDouble()).toInt()

        textPaint.textSize = imageDim / 2.0f
        textPaint.getTextBounds(title, 0, title.length, textBounds)



        // Text is dropped when it is wider than the space left, or when the view is narrower than
        // minWidthToShowText while the image is shown; if the image is hidden and the title is too
        // wide, only the border stays visible.
        if (textBounds.width() > availTextWidth || (w < minWidthToShowText && hideImage == false)) {

            // No text at all
            showText = false

            val imageX = Math.rint((centreX - imageDim / 2.0f).toDouble()).toInt()
            imageView.layout(imageX,
                    imageTop,
                    Math.rint((imageX + imageDim).toDouble()).toInt(),
                    Math.rint((imageTop + imageDim).toDouble()).toInt())

        } else {
            // show some text
            showText = true

            if (hideImage) {

                textX = centreX - textBounds.width() / 2.0f
                textPos.x = textX
                // textBounds.top is negative, measured from the baseline, so this baseline puts
                // the middle of the text at h/2.
                textPos.y = imageDim - textBounds.top - textBounds.height() / 2.0f


            } else if (leftAlignedImage) {

                // Integer quarter of the height, about the same as the image's top offset, so the
                // left gap matches the top gap.
                val imageX = h / 4
                val rightX = imageX + imageDim
                imageView.layout(imageX,
                        imageTop,
                        Math.rint(rightX.toDouble()).toInt(),
                        Math.rint((imageTop + imageDim).toDouble()).toInt())


                val borderX = rightX + imageToTextPadding
                val textSpace = w - borderX - 2 * padding
                // Centres the text in the space between the image gap and the right padding.
                textX = borderX + (textSpace / 2.0f) - textBounds.width() / 2.0f


                textPos.x = textX
                textPos.y = imageDim - textBounds.top - textBounds.height() / 2.0f

            } else {

                // both image and text
                textX = centreX - (imageDim + imageToTextPadding + textBounds.width()) / 2.0f
                // Image, gap and text are centred as one block: with the numbers above and a 120px
                // title, textX = 150 - 100 = 50, the image spans 50 to 100 and the text starts at
                // 130.
                val imageX = Math.rint(textX.toDouble()).toInt()
                imageView.layout(imageX,
                        imageTop,
                        Math.rint((imageX + imageDim).toDouble()).toInt(),
                        Math.rint((imageTop + imageDim).toDouble()).toInt())


                textPos.x = textX + imageToTextPadding + imageDim
                textPos.y = imageDim - textBounds.top - textBounds.height() / 2.0f

            }

        }

        // Inset by half the stroke width so the 2dp border line lies fully inside the view.
        borderRect.set(lineWidth / 2, lineWidth / 2, w.toFloat() - lineWidth / 2, h.toFloat() - lineWidth / 2)
    }


    override fun onDraw(canvas: Canvas) {
        if (showText) {
            canvas.drawText(title, textPos.x, textPos.y, textPaint)
        }
        val borderCornerRadius = borderRect.height() / 2
        canvas.drawRoundRect(borderRect, borderCornerRadius, borderCornerRadius, generalPaint)
    }


    override fun onPressedStateChanged() {

        drawColor = theme.color(AppTheme.Element.medText)
        dimToColor = theme.color(AppTheme.Element.dimTo)

        if (isUserPressed || buttonDisabled) {
            // Blends 30 percent toward the theme's dimTo colour.
            drawColor = ColorUtils.blendARGB(drawColor, dimToColor, 0.3f)
        }

        textPaint.color = drawColor
        generalPaint.color = drawColor
        // SRC_IN keeps the image's shape but paints it entirely in drawColor.
        imageView.setColorFilter(drawColor, PorterDuff.Mode.SRC_IN)
        invalidate()
    }


    fun updateTheme() {
        onPressedStateChanged()
    }

    fun setHideImage(_hideImage: Boolean) {
        hideImage = _hideImage

        if (_hideImage) {
            imageView.setVisibility(View.INVISIBLE)
        } else {
            imageView.setVisibility(View.VISIBLE)
        }

    }

    fun setImageResource(resourceId: Int) {
        imageView.setImageResource(resourceId)
        requestLayout()
    }

}
