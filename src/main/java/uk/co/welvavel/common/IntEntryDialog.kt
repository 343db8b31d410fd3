/*
 * Asks for a whole number inside a BrawDialog, the integer counterpart of the decimal entry
 * dialog. showMe writes a range heading and the current value with no fraction digits, then
 * focuses the field and shows the keyboard after 100 ms. Done or the right-hand button runs
 * performRhsClick, which parses the text and bounds it with Utils.boundI. The result is stored in
 * value before the base dialog's handling runs. removeMe hides the keyboard before the dialog goes
 * away.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.text.NumberFormat
import java.text.ParseException

class IntEntryDialog(theme: AppTheme, context: Context, activity: Activity) : BrawDialog(theme, context, activity) {


    var value = 0
    var minValue = 0
    var maxValue = 0
    /**
     * 50dp and 150dp in whole pixels, given to the dialog as its top offset and centre height.
     */
    private val topPos = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toDouble()).toFloat().toInt()
    private val centerHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics).toDouble()).toFloat().toInt()
    /**
     * These are public, unlike in the decimal dialog, so other code can reach the heading and the
     * field directly.
     */
    lateinit var textView:TextView
    lateinit var editText:EditText
    private lateinit var mainLayout:LinearLayout

    init {

        customTop = topPos
        customCenterHeight = centerHeight

        textView = TextView(context)
        textView.id = Utils.generateViewId()
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        editText = EditText(context)
        editText.id = Utils.generateViewId()
        editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // A leading minus can be typed, but a decimal point or grouping separator cannot.
        editText.keyListener = DigitsKeyListener.getInstance("-0123456789")
        editText.setSelectAllOnFocus(true)
        // Pressing Done submits just like the right-hand button; returning false leaves the
        // editor's default action handling in place.
        editText.setOnEditorActionListener {  _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performRhsClick()
            }

            // if false, will pass event to any other listeners
            false
        }


        mainLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainLayout.layoutParams = params
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(textView)
        mainLayout.addView(editText)
        mainLayout.gravity = Gravity.CENTER
        setCenterView(mainLayout)

    }

    override fun updateForState() {
        super.updateForState()
        textView.setTextColor(theme.color(AppTheme.Element.dialogText))
        editText.setTextColor(theme.color(AppTheme.Element.dialogText))
    }

    override fun showMe() {
        super.showMe()
        val format = NumberFormat.getInstance()
        // The values go through toLong() so the format prints whole numbers without any fraction
        // digits.
        format.maximumFractionDigits = 0
        val heading = "Set value (" + format.format(minValue.toLong()) + " to " + format.format(maxValue.toLong()) + ")"
        textView.text = heading
        editText.setText(format.format(value.toLong()))
        // posting a runnable to focus the text entry box and show the keyboard
        editText.postDelayed({
            editText.requestFocus()
            val imm:InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)

    }

    override fun removeMe() {
        val imm:InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is dismissed before the base class removes the dialog.
        imm.hideSoftInputFromWindow(windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        val newText = editText.text.toString()
        val format = NumberFormat.getInstance()
        var newValueInt:Int

        try {
            // parse may return a Long or a Double. Going through toDouble() makes toInt() hold
            // values past the Int range at its ends, so 3000000000 becomes Int.MAX_VALUE before
            // bounding, and any fraction is truncated.
            newValueInt = format.parse(newText).toDouble().toInt()
        } catch (e:ParseException) {
            // Empty text, or text with no leading number, such as a lone "-", becomes minValue.
            newValueInt = minValue
        }

        value = newValueInt
        // The parsed or fallback value is bounded by minValue and maxValue, so value holds the
        // bounded number when super.performRhsClick() runs.
        newValueInt = Utils.boundI(newValueInt, minValue, maxValue)
        value = newValueInt

        super.performRhsClick()
    }

}
