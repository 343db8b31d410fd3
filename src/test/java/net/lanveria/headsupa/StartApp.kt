package net.lanveria.headsupa

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app the way a phone does, in its host Robolectric: `mvn -B test -Dstart -Dtest=StartApp`.
 * Not a test (surefire's normal run leaves it out): it opens MainActivity from the launcher intent,
 * opens each activity that starts in turn (onboarding on the first run), runs the main looper a few
 * seconds and writes a PNG of each screen to target/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = TestHost.launchMain(showOnboarding = true).get()
        TestHost.idle(3000)
        println("Started: ${main.javaClass.simpleName}, service bound: ${main.mBound}")
        screenshot(main, "start-main")
        shadowOf(main).nextStartedActivity?.let { next ->
            if (next.component?.className == OnboardingActivity::class.java.name) {
                val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup().get()
                TestHost.idle(3000)
                println("Started: ${onboarding.javaClass.simpleName}")
                screenshot(onboarding, "start-onboarding")
            }
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("No picture of $name: Robolectric's native graphics exist on x86_64 only")
            return
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
