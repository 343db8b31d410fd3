/*
 * Asks for a decimal number inside a BrawDialog, with a heading that shows the allowed range.
 * showMe fills the field with the current value and brings up the keyboard after a short delay.
 * The Done key or the right-hand button runs performRhsClick, which parses the text with the
 * locale's number format and bounds it. It then sets value before super.performRhsClick runs.
 * removeMe hides the keyboard before the dialog is removed.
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

class FloatEntryDialog(theme: AppTheme, context: Context, activity: Activity) : BrawDialog(theme, context, activity) {

    var value:Float = 0f
    var minValue = 0f
    var maxValue = 0f
    /**
     * 50dp and 150dp, rounded to whole pixels, used as the dialog's top offset and centre height.
     */
    private val topPos = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toDouble()).toFloat().toInt()
    private val centerHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics).toDouble()).toFloat().toInt()
    private lateinit var textView:TextView
    private lateinit var editText:EditText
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
        // Only digits and both decimal marks can be typed, so a minus sign cannot be entered from
        // the keyboard.
        editText.keyListener = DigitsKeyListener.getInstance("0123456789.,")
        editText.setSelectAllOnFocus(true)
        // Done submits the value; returning false still lets the editor run its own handling of
        // the action.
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
        format.maximumFractionDigits = 1
        // Both the heading and the field are limited to one fraction digit; for example, min 0 and
        // max 2.5 read "Set value (0 to 2.5)" in an English locale.
        val heading = "Set value (" + format.format(minValue) + " to " + format.format(maxValue) + ")"
        textView.text = heading
        editText.setText(format.format(value))
        // posting a runnable to focus the text entry box and show the keyboard
        editText.postDelayed({
            editText.requestFocus()
            val imm:InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)

    }

    override fun removeMe() {
        val imm:InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden first, using this dialog's window token.
        imm.hideSoftInputFromWindow(windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        val newText = editText.text.toString()
        val format = NumberFormat.getInstance()
        // Empty or unparseable text falls back to minValue; parse reads the leading number, so
        // "1.5x" gives 1.5.
        var newValue:Float = try {
            format.parse(newText).toFloat()
        } catch (e: ParseException) {
            minValue
        }

        value = newValue
        // value holds the bounded result by the time super.performRhsClick() runs.
        newValue = Utils.boundF(newValue, minValue, maxValue)
        value = newValue

        super.performRhsClick()
    }

}
