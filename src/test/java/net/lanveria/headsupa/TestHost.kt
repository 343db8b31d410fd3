package net.lanveria.headsupa

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Plays the phone's part for the tests: what a real device has before the app starts. */
object TestHost {
    /** A phone always has an ANDROID_ID; Robolectric's is null until the host puts one. */
    fun prepare(showOnboarding: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device-0001")
        if (!showOnboarding) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_onboarding", false).commit()
        }
    }

    /** Opens MainActivity the way the launcher does; the service binds during setup(). */
    fun launchMain(showOnboarding: Boolean = false): ActivityController<MainActivity> {
        prepare(showOnboarding)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
