/*
 * Draws the titles as equal-height rows with separator lines between them and tracks touches to
 * pick one. onLayout splits the height into rows and sizes the text. onTouchEvent moves each
 * Button's isPressed flag through down, move and up events. On a completed tap it records
 * pressedIndex and calls performClick, which reaches the view's click listener. applyTheme sets
 * the colours onDraw uses, and reset clears the touch state before the dialog is reused.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.core.graphics.ColorUtils

class ButtonDialogView(private var theme:AppTheme, context: Context, buttonTitles: ArrayList<String>) : View(context) {

    /**
     * 20dp converted to pixels; the longest title must fit within the width minus this margin on
     * each side.
     */
    internal val padding:Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    private val textPaint = Paint()
    private val generalPaint = Paint()
    private var drawColor:Int = 0
    private var dimToColor = 0
    private var pressedColor = 0
    internal var bounds:Rect = Rect()
    var buttons = ArrayList<Button>()
    private var textBounds:Rect = Rect()
    /**
     * The title with the most characters, measured once to size the text for every row.
     */
    private var longestString:String = ""
    /**
     * Stays -1 until a tap completes on a button, and goes back to -1 on reset.
     */
    var pressedIndex = -1


    init {
        init(buttonTitles)
    }

    protected fun init(buttonTitles: ArrayList<String>) {

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
        generalPaint.isAntiAlias = true
        applyTheme()

        buttonTitles.forEach { t ->
            buttons.add(Button(t))
            // The test is strict, so when titles tie in length the earlier one is used.
            if (t.length > longestString.length) {
                longestString = t
            }
        }
    }

    override fun onDraw(canvas: Canvas) {

        // The button flags are drawn straight from the current touch state, so each invalidate()
        // in onTouchEvent shows the new highlight.
        buttons.forEachIndexed { index, button ->

            // pressed?
            if (button.isPressed) {
                generalPaint.style = Paint.Style.FILL
                generalPaint.color = pressedColor
                canvas.drawRect(button.bounds, generalPaint)
            }

            // draw the text in the middle
            canvas.drawText(button.title, button.textPos.x, button.textPos.y, textPaint)

            generalPaint.style = Paint.Style.STROKE
            generalPaint.color = drawColor

            // draw the line
            if (index != (buttons.size - 1)) {
                // Each row but the last gets a full-width line along its bottom edge, so there are
                // always one fewer lines than buttons.
                canvas.drawLine(0f, button.bounds.bottom.toFloat(), bounds.width().toFloat(), button.bounds.bottom.toFloat(), generalPaint)
            }
        }

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        // do total layout
        bounds.set(0,0,width, height)
        // Integer division drops the remainder; for example, a height of 301 with 3 buttons gives
        // rows of 100, and the last row runs to 301.
        val buttonHeight:Float = (height / buttons.size).toFloat()
        var vpos = 0f

        // size text to fit
        textPaint.textSize = buttonHeight / 3f
        textPaint.getTextBounds(longestString,0,longestString.length, textBounds)
        val textWidth = textBounds.width()
        val targetSize = width - (2 * padding)
        if (textWidth > targetSize) {
            textBounds = Utils.sizeFontToFit(textPaint, longestString, targetSize, buttonHeight / 3f)
        }

        // do layout for each button
        buttons.forEach { button ->

            val buttonBottom = if (buttons.indexOf(button) < (buttons.size - 1)) {
                Math.rint((vpos + buttonHeight).toDouble()).toFloat().toInt()
            } else {
                height
            }
            button.bounds.set(0,Math.rint(vpos.toDouble()).toFloat().toInt(),width, buttonBottom)
            button.textPos.x = button.bounds.centerX().toFloat()
            // textBounds.top is negative (it is above the baseline), so this places the baseline
            // so the text box is centred; for example, top -30 and height 40 give centerY + 10.
            button.textPos.y = button.bounds.centerY() - textBounds.top - (textBounds.height() / 2).toFloat()
            vpos += buttonHeight
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        val x = Math.rint(event.x.toDouble()).toFloat().toInt()
        val y = Math.rint(event.y.toDouble()).toFloat().toInt()


        // -1 when the touch is outside every row.
        val hitIndex = buttons.indexOfFirst {
            it.bounds.contains(x,y)
        }


        when (event.action) {

            // Only the touched row is highlighted; a touch between rows highlights none.
            MotionEvent.ACTION_DOWN -> {
                buttons.forEachIndexed { index, button ->
                    button.isPressed = (index == hitIndex)
                }
                invalidate()
                return true
            }
            // Sliding off a row clears its highlight for good, and sliding back onto it does not
            // restore it.
            MotionEvent.ACTION_MOVE -> {
                buttons.forEachIndexed { index, button ->
                    if (index != hitIndex) {
                        button.isPressed = false
                    }
                }
                invalidate()
                return true
            }
            // A click counts only if the finger lifts on a row that is still highlighted from the
            // down event.
            MotionEvent.ACTION_UP -> {
                buttons.forEachIndexed { index, button ->
                    val wasPressed = button.isPressed
                    button.isPressed = false
                    // a button was pressed?
                    if (index == hitIndex && wasPressed) {
                        pressedIndex = hitIndex
                        performClick()
                    }
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                buttons.forEach { button ->
                    button.isPressed = false
                }
                invalidate()
                return true
            }
        // otherwise pass on to superclass
        else-> {
                return super.onTouchEvent(event)
            }
        }
    }

    override fun performClick(): Boolean {
        // super.performClick() is what runs the OnClickListener set by ButtonDialog.
        super.performClick()
        return true
    }


    fun applyTheme() {

        textPaint.color = theme.color(AppTheme.Element.dialogText)
        drawColor = theme.color(AppTheme.Element.menu)
        dimToColor = theme.color(AppTheme.Element.dimTo)
        // The pressed fill is the dialog background blended 30% toward the dimTo colour.
        pressedColor = ColorUtils.blendARGB(theme.color(AppTheme.Element.dialogBackground), dimToColor, 0.3f)

    }

    fun reset() {
        buttons.forEach { button ->
            button.isPressed = false
        }
        pressedIndex = -1
    }

    inner class Button(title:String) {
        var title = ""
        internal var isPressed = false
        internal var bounds:Rect = Rect()
        internal var textPos:PointF = PointF()

        init {
            this.title = title
        }
    }
}
