/*
 * Plays an alert sound through a one-stream SoundPool tagged as alarm sonification, loading the
 * raw resource once at construction; setting playSound to false turns playback off.
 */
package net.lanveria.headsupa

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class SoundManager(private val context: Context) {
    var sp : SoundPool
    var soundId : Int
    var playSound : Boolean = true

    init {
        val audioAttrib = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        sp = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttrib).build()
        // SoundPool.load is asynchronous, so a play right after construction may be silent.
        soundId = sp.load(context, R.raw.dingaling, 1)
    }

    fun playAlert() {
        if (playSound) {
            sp.play(soundId, 1f, 1f, 1, 0, 1f)
        }
    }

    companion object {
        private const val TAG = "SoundManager"
    }
}
