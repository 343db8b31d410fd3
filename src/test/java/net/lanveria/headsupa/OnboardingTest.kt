/*
 * Robolectric tests of the onboarding flow. One checks that sending OnboardingActivity to the
 * background and back still leaves a single pager and the first page. The other follows a first
 * launch: MainActivity starts onboarding, swipes move through the pages, and a swipe past the last
 * page finishes the activity; a second launch then starts onboarding only from the settings row
 * "Show quick guide". The helpers work on the live views: startedOnboarding reads the
 * started-activity queue, shownTitle reads the page text added last, and swipeLeft sends a fling
 * and then runs the main looper so the page change completes.
 */
package net.lanveria.headsupa

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Pops intents off the shadow's started-activity queue and drops any that are not for
     * OnboardingActivity; returns null once the queue is empty. Intents are consumed, so a later
     * call does not see them again.
     */
    private fun startedOnboarding(activity: MainActivity): Intent? {
        var intent = shadowOf(activity).nextStartedActivity
        while (intent != null && intent.component?.className != OnboardingActivity::class.java.name) {
            intent = shadowOf(activity).nextStartedActivity
        }
        return intent
    }

    // The title of the page the engine shows last: each swipe adds the next page's text.
    private fun shownTitle(onboarding: OnboardingActivity): TextView {
        val container = onboarding.findViewById<ViewGroup>(uk.co.welvavel.common.R.id.onboardingContentTextContainer)
        // The last child added to the container is the current page, and its first child is the
        // title; the casts throw if that layout changes.
        return (container.getChildAt(container.childCount - 1) as ViewGroup).getChildAt(0) as TextView
    }

    // A quick leftward fling across the pages.
    private fun swipeLeft(onboarding: OnboardingActivity) {
        val root = onboarding.findViewById<View>(uk.co.welvavel.common.R.id.onboardingRootView)
        val start = SystemClock.uptimeMillis()
        // Four points 80 px apart, from 300 to 60 at y 200, with events 10 ms apart. This gives a
        // 240 px leftward move in 30 ms: DOWN, two MOVEs, UP.
        val xs = floatArrayOf(300f, 220f, 140f, 60f)
        xs.forEachIndexed { i, x ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                xs.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(start, start + i * 10L, action, x, 200f, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        // 1500 ms of looper time lets the page transition finish before the next title is read.
        TestHost.idle(1500)
    }

    @Test
    fun comingBackToOnboardingKeepsOnePager() {
        TestHost.prepare(showOnboarding = true)
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        TestHost.idle(1000)
        // A full background and foreground cycle; a restart must not add a second pager fragment.
        controller.pause().stop().restart().start().resume()
        TestHost.idle(1000)
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
        assertEquals("Lets get started!", shownTitle(controller.get()).text.toString())
        controller.pause().stop().destroy()
        TestHost.idle()
    }

    @Test
    fun firstLaunchShowsPagesUntilSwipedPastTheLastThenOnlyOnRequest() {
        // With showOnboarding true, TestHost.prepare leaves show_onboarding unwritten, so
        // MainActivity takes the first-run path.
        val first = TestHost.launchMain(showOnboarding = true)
        val intent = startedOnboarding(first.get())
        assertNotNull(intent)

        // Built from the very intent MainActivity sent, so any extras it carried reach onboarding.
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup()
        TestHost.idle(1000)
        val onboarding = controller.get()
        assertEquals("Lets get started!", shownTitle(onboarding).text.toString())
        assertEquals(app.getColor(R.color.lightText), shownTitle(onboarding).currentTextColor)

        swipeLeft(onboarding)
        assertEquals("Your privacy first.", shownTitle(onboarding).text.toString())
        assertFalse(onboarding.isFinishing)

        // After four swipes in all, the fifth page shows; one more swipe past it must finish the
        // activity.
        repeat(3) { swipeLeft(onboarding) }
        assertEquals("Another device? Sync it!", shownTitle(onboarding).text.toString())
        assertFalse(onboarding.isFinishing)
        swipeLeft(onboarding)
        assertTrue(onboarding.isFinishing)
        controller.pause().stop().destroy()
        first.pause().stop().destroy()
        TestHost.idle()

        // The finished onboarding's saved state persists across launches within the test, so no
        // onboarding intent may start this time.
        val second = TestHost.launchMain(showOnboarding = true)
        val main = second.get()
        assertNull(startedOnboarding(main))

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        TestHost.idle()
        val settings = main.findViewById<RecyclerView>(R.id.settingsRecycler)
        // Scrolling to the last item makes the recycler attach it, because only attached children
        // are searched below.
        settings.scrollToPosition(settings.adapter!!.itemCount - 1)
        TestHost.idle()
        // first throws if no attached ActionButton has this title.
        val guideRow = (0 until settings.childCount).map { settings.getChildAt(it) }
            .first { it is ActionButton && it.title == "Show quick guide" }
        guideRow.performClick()
        assertNotNull(startedOnboarding(main))
        second.pause().stop().destroy()
        TestHost.idle()
    }
}
