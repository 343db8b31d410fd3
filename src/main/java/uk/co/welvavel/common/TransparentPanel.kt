/*
 * Lays out children like a LinearLayout but first fills its measured area with a rounded rectangle
 * with 5 px corners in semi-transparent grey, or with the Paint given to setInnerPaint.
 * dispatchDraw paints this before super draws the children, so they appear on top.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout

class TransparentPanel : LinearLayout {
    private var innerPaint: Paint

    constructor(context: Context) : super(context) {
        innerPaint = Paint()
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        innerPaint = Paint()
        init()
    }

    private fun init() {
        innerPaint.setARGB(0xB4, 75, 75, 75) //gray
    }

    fun setInnerPaint(innerPaint: Paint) {
        this.innerPaint = innerPaint
    }

    override fun dispatchDraw(canvas: Canvas) {
        val r = RectF()
        r.set(0.0f, 0.0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas.drawRoundRect(r, 5f, 5f, innerPaint)

        super.dispatchDraw(canvas)
    }
}
