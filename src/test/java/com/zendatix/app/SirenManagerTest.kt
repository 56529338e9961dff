/*
 * Starts and stops the siren through the page bridge and reads what was played from Robolectric's
 * ToneGenerator shadow, which records every tone. Calling startSiren twice checks that a repeated
 * start still gives one alternating sequence in the first three tones. The test also checks that
 * the alarm stream is at its maximum volume and that no tones are played after stopSiren.
 */
package com.zendatix.app

import android.media.AudioManager
import android.media.ToneGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class SirenManagerTest {
    @Test
    fun pageStartsAlternatingSirenAtFullAlarmVolumeAndStopsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.PageInterface
        val audio = activity.getSystemService(AudioManager::class.java)!!

        page.startSiren()
        page.startSiren()
        // Tones are played off the test thread, so the test polls every 50 ms and fails after 10
        // seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToneGenerator.getPlayedTones().size < 3) {
            assertTrue("siren played too few tones", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(
            listOf(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK),
            ShadowToneGenerator.getPlayedTones().take(3).map { it.type() }
        )

        page.stopSiren()
        // The count is taken right after the stop; because it is unchanged after a one-second
        // wait, playback has ended.
        val played = ShadowToneGenerator.getPlayedTones().size
        Thread.sleep(1_000)
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size)
    }
}
