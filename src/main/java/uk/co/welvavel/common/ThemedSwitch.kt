/*
 * Tints a Switch's thumb and track from the app theme, once at construction as unchecked and again
 * on every setChecked. With a null theme the platform colours stay.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Color
import android.widget.Switch

class ThemedSwitch(val mTheme: AppTheme?, context: Context) : Switch(context) {

    init {
        changeColor(false)
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        changeColor(checked)
    }

    private fun changeColor(isChecked: Boolean) {
        //Here you can set the color of the thumb based on whether it is checked or not
        if (mTheme == null) {
            return
        }

        // A white trackOff selects a separate scheme: the thumb is multiplied by menuText, and the
        // track by menuText when checked or black when unchecked.
        if (mTheme.color(AppTheme.Element.trackOff) == Color.WHITE) {
            val switchOn = mTheme.color(AppTheme.Element.menuText)
            val switchOff = if (isChecked) switchOn else Color.BLACK

            // A null thumb or track drawable raises the caught exception, which is logged, and the
            // switch stays untinted.
            try {
                thumbDrawable.setColorFilter(switchOn, android.graphics.PorterDuff.Mode.MULTIPLY)
                trackDrawable.setColorFilter(switchOff, android.graphics.PorterDuff.Mode.MULTIPLY)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        } else if (isChecked) {
            try {
                thumbDrawable.setColorFilter(mTheme.color(AppTheme.Element.thumbOn), android.graphics.PorterDuff.Mode.MULTIPLY)
                // Other themes take the track colour through SRC, so it replaces the drawable's
                // colours instead of multiplying them.
                trackDrawable.setColorFilter(mTheme.color(AppTheme.Element.trackOn), android.graphics.PorterDuff.Mode.SRC)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        } else {
            try {
                thumbDrawable.setColorFilter(mTheme.color(AppTheme.Element.thumbOff), android.graphics.PorterDuff.Mode.MULTIPLY)
                trackDrawable.setColorFilter(mTheme.color(AppTheme.Element.trackOff), android.graphics.PorterDuff.Mode.SRC)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    }
}
