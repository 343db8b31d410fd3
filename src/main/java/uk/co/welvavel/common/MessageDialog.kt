/*
 * Shows one text message centred in a dialog's central area and shrinks the font until the message
 * fits. setMessage stores the message in theMessage, copies it into textView and asks for a new
 * layout. getCustomContentHeight measures the message at the default font size to report how tall
 * the content wants to be, then puts back the size in use. onMeasure starts again from the default
 * size and steps down one sp at a time until the text fits the space left in centerRect. Gravity
 * is reapplied from messageTextGravity before each measurement, so a change to that field takes
 * effect on the next measure.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class MessageDialog(theme: AppTheme, context: Context, activity: Activity) :
        BrawDialog(theme, context, activity) {


    /**
     * 10dp converted to pixels and rounded; at a density of 2.0 this gives 20px, applied on both
     * sides of the text.
     */
    private val verticalMargin = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toDouble()).toInt()
    private val horizontalMargin = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toDouble()).toInt()
    var textView = TextView(context)
    /**
     * Not added to any layout here; only its textSize is read, as the starting font size for both
     * measuring paths.
     */
    private val defaultTextView = TextView(context)  // in order to get default text size
    private var textViewLayout: LinearLayout
    var theMessage: String = ""
    var messageTextGravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL


    init {
        textView.id = Utils.generateViewId()
        textView.gravity = messageTextGravity
        val lparams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        lparams.setMargins(horizontalMargin, verticalMargin, horizontalMargin,
                verticalMargin)
        textView.layoutParams = lparams

        textViewLayout = LinearLayout(context)
        val rlparams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        textViewLayout.layoutParams = rlparams
        textViewLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        textViewLayout.addView(textView)
        setCenterView(textViewLayout)
    }


    override fun updateForState() {
        super.updateForState()
        textView.setTextColor(theme.color(AppTheme.Element.dialogText))
    }


    fun setMessage(message: String) {
        theMessage = message
        textView.text = message
        requestLayout()
    }


    override fun getCustomContentHeight(w: Int, h: Int): Int {
        // textSize returns pixels, while the setter on the next lines takes sp, so dividing by
        // scaledDensity turns both sizes into units the setter accepts.
        val defaultSize = defaultTextView.textSize / resources.displayMetrics.scaledDensity
        val actualSize = textView.textSize / resources.displayMetrics.scaledDensity
        textView.textSize = defaultSize
        textView.text = theMessage
        val availableWidth = w - horizontalMargin * 2
        val availableHeight = 0.7 * height

        textView.gravity = messageTextGravity

        textView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight.toInt(), MeasureSpec.AT_MOST))

        // Puts back the size chosen by the last onMeasure pass, so computing the wanted height
        // does not undo the shrink.
        textView.textSize = actualSize

        // For example, 80px of measured text with 20px margins gives 80 + 40 = 120.
        return textView.measuredHeight + verticalMargin * 2
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // shrink the text size until the message fits the available height
        var size = defaultTextView.textSize / resources.displayMetrics.scaledDensity
        textView.textSize = size
        textView.text = theMessage
        textView.gravity = messageTextGravity

        val availableWidth = (centerRect.width() - horizontalMargin * 2).toFloat()

        textView.measure(MeasureSpec.makeMeasureSpec(availableWidth.toInt(), MeasureSpec.AT_MOST), 0)

        var textHeight = textView.measuredHeight

        val availableHeight = (centerRect.height() - verticalMargin * 2).toFloat()

        // Spec 0 means an unspecified height, so each pass sees the full wrapped height; if the
        // text measures 300px at 16sp against 250px available, the size drops to 15, then 14 and
        // so on until it measures no more than 250px.
        while (textHeight > 1 && textHeight > availableHeight) {

            size -= 1f

            textView.textSize = size

            textView.text = theMessage

            textView.measure(MeasureSpec.makeMeasureSpec(availableWidth.toInt(), MeasureSpec.AT_MOST), 0)

            textHeight = textView.measuredHeight
        }
    }
}
