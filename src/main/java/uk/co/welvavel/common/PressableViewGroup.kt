/*
 * Tracks a press gesture on a view group and reports each change of pressed or disabled state to
 * subclasses through onPressedStateChanged, which they use to restyle themselves. A press starts
 * on touch down. It is dropped when a move lands outside the bounds plus the system touch slop, or
 * when the gesture is cancelled. It becomes a click only if it is still held at touch up.
 */
package uk.co.welvavel.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

abstract class PressableViewGroup(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ViewGroup(context, attrs, defStyleAttr) {

    private var myTouchSlop: Int = 0
    var isUserPressed = false

    var buttonDisabled: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                onPressedStateChanged()
            }
        }

    init {
        myTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {

        // A disabled view still consumes every event, so touches do not pass through, and it
        // clears any press in progress.
        if (buttonDisabled) {
            if (isUserPressed) {
                isUserPressed = false
                onPressedStateChanged()
            }
            return true
        }


        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {

                isUserPressed = true
                onPressedStateChanged()
                return true
            }

            MotionEvent.ACTION_MOVE -> {

                val stillPressed = Utils.pointInView(x, y, myTouchSlop.toFloat(), left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
                // No later move sets the press again, so sliding back inside does not restore it.
                if (!stillPressed) {
                    isUserPressed = false
                    onPressedStateChanged()
                }

                return true
            }

            MotionEvent.ACTION_UP -> {
                // Read before clearing, because the flag is reset on every release.
                val reportPress = isUserPressed

                isUserPressed = false
                onPressedStateChanged()

                if (reportPress) {
                    performClick()
                }
                return true

            }

            MotionEvent.ACTION_CANCEL -> {

                isUserPressed = false
                onPressedStateChanged()
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick()

        return true
    }

    protected abstract fun onPressedStateChanged()

}
