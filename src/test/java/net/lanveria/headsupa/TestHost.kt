package net.lanveria.headsupa

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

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

    /** Closes the app as leaving it does, and takes the microphone's source away. */
    fun close(controller: ActivityController<MainActivity>?) {
        controller?.let {
            when (it.get().lifecycle.currentState) {
                Lifecycle.State.RESUMED -> it.pause().stop().destroy()
                Lifecycle.State.CREATED -> it.destroy()
                else -> {}
            }
        }
        idle(50)
        ShadowAudioRecord.clearSource()
    }

    /** The microphone, granted: a square wave of the current amplitude, paced like a real device. */
    class Microphone {
        @Volatile var amplitude = 100
        private val blocksRead = AtomicInteger()

        init {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                        Thread.sleep(2)
                        val a = amplitude
                        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 2 == 0) a else -a).toShort()
                        blocksRead.incrementAndGet()
                        return sizeInShorts
                    }
                }
            }
        }

        /** Plays the amplitude for about this many blocks of the recording (at most 10 s). */
        fun play(amplitude: Int, blocks: Int) {
            this.amplitude = amplitude
            val until = blocksRead.get() + blocks + 2
            val deadline = System.nanoTime() + 10_000_000_000L
            while (blocksRead.get() < until && System.nanoTime() < deadline) Thread.sleep(1)
        }
    }

    /** A private field of a view or part of the app: what it shows or holds, where no getter tells. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
