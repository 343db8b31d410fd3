/*
 * Launches the main activity under Robolectric and lets a second of looper time pass. It then
 * checks the tab titles and which tab is selected, and that the service is bound with the app
 * manager available and not armed.
 */
package net.lanveria.headsupa

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsFourTabsAndBindsTheService() {
        val activity = TestHost.launchMain().get()
        TestHost.idle(1000)

        val menu = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        // Titles are read by index, so both the text and the order of the menu items must match.
        assertEquals(listOf("Monitor", "Log", "Remote", "Settings"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(R.id.navigation_monitor, activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertTrue(activity.mBound)
        assertEquals(true, activity.model.appManagerAvailable.value)
        assertEquals(false, activity.model.armed.value)
    }
}
