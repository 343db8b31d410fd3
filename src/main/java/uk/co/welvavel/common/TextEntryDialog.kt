/*
 * Shows a themed dialog with a centred prompt above a single-line text field, and returns the
 * typed text through the public value property. Callers set secure and value before showMe, which
 * applies the input type, fills the field from value and, 100 ms later, focuses it and asks for
 * the soft keyboard. Pressing Done goes through the same performRhsClick override, which copies
 * the field into value before the base dialog handles the click. removeMe hides the keyboard
 * before the base dialog removes itself.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.text.InputType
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

class TextEntryDialog(theme: AppTheme, context: Context, activity: Activity) : BrawDialog(theme, context, activity) {
    /**
     * 50 dp converted to pixels for the screen density and rounded to a whole number, e.g. density
     * 2.0 gives 100 px; used as the dialog's top offset.
     */
    private val topPos = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50.0f,
            resources.displayMetrics
        ).toDouble()
    ).toFloat().toInt()

    /**
     * 150 dp in pixels, rounded the same way, given to the base dialog as its centre height.
     */
    private val centerHeight = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 150.0f,
            resources.displayMetrics
        ).toDouble()
    ).toFloat().toInt()

    /**
     * Read only in showMe, so a change takes effect at the next showMe.
     */
    var secure: Boolean = false
    /**
     * Seeds the field on show and holds the result after performRhsClick; typing alone does not
     * update it.
     */
    var value: String = ""

    lateinit private var textLayout: LinearLayout
    lateinit private var mainLayout: LinearLayout
    lateinit var editText: EditText
    lateinit var promptTextView: TextView

    init {
        this.customTop = topPos
        this.customCenterHeight = centerHeight

        promptTextView = TextView(context)
        promptTextView.id = Utils.generateViewId()
        promptTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        editText = EditText(context)
        editText.id = Utils.generateViewId()
        editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Selecting all on focus means the first keystroke replaces the seeded value.
        editText.setSelectAllOnFocus(true)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performRhsClick()
            }
            // Returning false leaves the action unconsumed, so the editor's default Done handling
            // still runs.
            false
        }

        mainLayout = LinearLayout(context)
        mainLayout.setLayoutParams(
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mainLayout.setOrientation(LinearLayout.VERTICAL)

        textLayout = LinearLayout(context)
        textLayout.setLayoutParams(
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        textLayout.setOrientation(LinearLayout.HORIZONTAL)
        textLayout.gravity = Gravity.CENTER

        mainLayout.addView(promptTextView)
        textLayout.addView(editText)
        mainLayout.addView(textLayout)

        mainLayout.setGravity(Gravity.CENTER)
        // The outer vertical layout stacks the prompt above the row that centres the field.
        this.setCenterView(mainLayout)
    }

    override fun updateForState() {
        super.updateForState()
        promptTextView.setTextColor(theme.color(AppTheme.Element.dialogText))
        editText.setTextColor(theme.color(AppTheme.Element.dialogText))
    }

    override fun showMe() {
        super.showMe()
        editText.setInputType(if (secure) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT)
        editText.setText(value)
        // Focus and the keyboard request are posted to run 100 ms later rather than inside showMe.
        editText.postDelayed({
            editText.requestFocus()
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

        }, 100)
    }

    override fun removeMe() {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        // The text is captured before the base click handling runs, so it can read the new value.
        value = editText.getText().toString()
        super.performRhsClick()
    }
}
