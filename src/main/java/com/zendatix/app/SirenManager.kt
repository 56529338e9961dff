/*
 * Plays a looping two-tone alarm on the alarm stream at full volume until it is stopped.
 * startSiren raises the stream volume and starts a thread that alternates tones while isPlaying
 * stays true. stopSiren clears that flag, interrupts the thread and releases the shared generator.
 */
package com.zendatix.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

object SirenManager {
    private var toneGen: ToneGenerator? = null
    private var isPlaying = false
    private var loopThread: Thread? = null

    fun startSiren(context: Context) {
        // Calls made while the flag is set return at once, so they start no second loop thread.
        if (isPlaying) return
        isPlaying = true

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
            )
        }

        loopThread = Thread {
            var gen: ToneGenerator? = null
            try {
                gen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                toneGen = gen
                // Alternate two tones until stopped
                while (isPlaying) {
                    // Each tone lasts 400 ms, and the 450 ms sleep leaves a 50 ms gap before the
                    // next one.
                    gen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 400)
                    Thread.sleep(450)
                    if (!isPlaying) break
                    gen.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
                    Thread.sleep(450)
                }
            } catch (e: Exception) {
                // A failing thread clears the flag only while it is still the registered loop
                // thread.
                if (loopThread === Thread.currentThread()) isPlaying = false
            } finally {
                gen?.release()
                // The shared reference is cleared only if it still points to this thread's
                // generator.
                if (toneGen === gen) toneGen = null
            }
        }
        loopThread?.start()
    }

    fun stopSiren() {
        isPlaying = false
        loopThread?.interrupt()
        loopThread = null
        try {
            toneGen?.stopTone()
            toneGen?.release()
        } catch (e: Exception) {
        }
        toneGen = null
    }
}
