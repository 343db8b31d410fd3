/*
 * Draws a filled circle with a device icon child centred in it and, while moving, a caption along
 * the bottom edge. Setting moving swaps the icon and circle colour and schedules a redraw.
 * onMeasure and onLayout both feed updateSizes, which derives text size, caption position and the
 * circle's square from the view height. onLayout then fits the icon inside that square.
 */
package net.lanveria.headsupa

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.ImageView
import kotlin.math.min

import uk.co.welvavel.common.Utils

class MotionView(context: Context) : ViewGroup(context, null, 0) {
    private val title: String = "Disabled - Movement Detected"
    private var paint = Paint()
    private val textBounds = Rect()

    /**
     * The backing field starts true without running the setter; init then assigns false, so the
     * setter runs once and sets the idle icon and circleColor.
     */
    var moving: Boolean = true
        set(value) {
            if (value == field) return

            field = value
            if (value) {
                icon.setImageResource(R.drawable.ic_device_moved)
                circleColor = context.getColor(R.color.colorSecondary)
            } else {
                icon.setImageResource(R.drawable.ic_device_idle)
                circleColor = context.getColor(R.color.colorNotMoving)
            }
            icon.setColorFilter(context.getColor(R.color.colorBackground), PorterDuff.Mode.SRC_IN)
            postInvalidate()
        }

    var circleDiameter = 0
        private set
    private var midX = 0
    private var textPos = PointF()
    private var imageSize = 0
    private val iconRect = Rect()
    private var lastWidth = 0
    private var lastHeight = 0
    private var circleColor = 0

    private lateinit var icon: ImageView

    init {
        // ViewGroups skip onDraw by default; without this the circle and caption would not be
        // drawn.
        setWillNotDraw(false)
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        // icon must exist before moving is assigned below, since the setter uses it.
        icon = ImageView(context)
        icon.id = Utils.generateViewId()
        this.addView(icon)
        icon.setImageResource(R.drawable.ic_device_moved)
        icon.setColorFilter(context.getColor(R.color.colorBackground), PorterDuff.Mode.SRC_IN)

        moving = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val chosenWidth = when (widthMode) {
            // Without an exact size the view asks for 200 px per side, capped by an AT_MOST limit.
            MeasureSpec.AT_MOST -> min(200, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            else -> 200
        }

        val chosenHeight = when (heightMode) {
            MeasureSpec.AT_MOST -> min(200, heightSize)
            MeasureSpec.EXACTLY -> heightSize
            else -> 200
        }

        setMeasuredDimension(chosenWidth, chosenHeight)
        updateSizes(chosenWidth, chosenHeight)
    }

    private fun updateSizes(forWidth: Int, forHeight: Int) {
        // Cached by size, so repeated calls from onMeasure and onLayout recompute only when the
        // dimensions change.
        if (forWidth == lastWidth && forHeight == lastHeight) return

        lastWidth = forWidth
        lastHeight = forHeight
        midX = forWidth / 2
        paint.textSize = (forHeight.toFloat() / 5f)
        paint.getTextBounds(title, 0, title.length, textBounds)
        textPos.x = midX - textBounds.width() / 2f
        textPos.y = forHeight.toFloat()
        // Height minus a sixth and minus the caption height; height 200 with a 30 px caption gives
        // 200 − 33.3 − 30 = 136.
        circleDiameter = (forHeight.toFloat() - forHeight.toFloat()/6f - textBounds.height()).toInt()
        iconRect.set(midX - circleDiameter/2, 0, midX + circleDiameter/2, circleDiameter)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        updateSizes(right - left, bottom - top)

        // The icon is inset by a fifth of the square on each side; a 136 px square gives an offset
        // of 27 and an 82 px icon.
        val iconOffset = iconRect.height() / 5
        val iconSize = iconRect.height() - iconOffset * 2
        icon.measure(
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY))

        icon.layout(
            iconRect.left + iconOffset,
            iconRect.top + iconOffset,
            iconRect.right - iconOffset,
            iconRect.bottom - iconOffset)
    }

    override fun onDraw(canvas: Canvas) {
        if (moving) {
            paint.color = context.getColor(R.color.colorSecondaryMedium)
            canvas.drawText(title, textPos.x, textPos.y, paint)
        }
        paint.color = circleColor
        paint.style = Paint.Style.FILL
        // Children draw after onDraw, so the icon appears on top of this circle.
        canvas.drawCircle(iconRect.exactCenterX(), iconRect.exactCenterY(), iconRect.height().toFloat()/2f, paint)
    }
}
