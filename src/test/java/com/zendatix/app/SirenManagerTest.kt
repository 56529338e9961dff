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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class SirenManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.PageInterface

    private fun awaitTones(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToneGenerator.getPlayedTones().size < count) {
            assertTrue("siren played too few tones", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    @Test
    fun pageStartsAlternatingSirenAtFullAlarmVolumeAndStopsIt() {
        val audio = activity.getSystemService(AudioManager::class.java)!!

        page.startSiren()
        page.startSiren()
        awaitTones(3)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(
            listOf(92, ToneGenerator.TONE_PROP_BEEP2, 92),
            ShadowToneGenerator.getPlayedTones().take(3).map { it.type() }
        )

        page.stopSiren()
        val played = ShadowToneGenerator.getPlayedTones().size
        Thread.sleep(1_000)
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size)
    }

    @Implements(ToneGenerator::class)
    class SlowFirstToneGenerator : ShadowToneGenerator() {
        @Implementation
        fun __constructor__(streamType: Int, volume: Int) {
            if (made++ > 0) return
            val end = System.nanoTime() + 500_000_000
            while (System.nanoTime() < end) {
            }
        }

        companion object {
            @Volatile var made = 0
        }
    }

    @Test
    @Config(shadows = [SlowFirstToneGenerator::class])
    fun sirenRestartedWhileOldLoopIsStillRunningKeepsSounding() {
        page.startSiren()
        while (SlowFirstToneGenerator.made == 0) Thread.sleep(10)
        page.stopSiren()
        page.startSiren()
        Thread.sleep(1_000)
        awaitTones(ShadowToneGenerator.getPlayedTones().size + 2)
        page.stopSiren()
    }

    @Implements(ToneGenerator::class)
    class FailingToneGenerator {
        @Implementation
        fun __constructor__(streamType: Int, volume: Int) {
            attempts++
            throw RuntimeException("no audio")
        }

        companion object {
            @Volatile var attempts = 0
        }
    }

    @Test
    @Config(shadows = [FailingToneGenerator::class])
    fun sirenThatFailedToStartCanBeStartedAgain() {
        val deadline = System.currentTimeMillis() + 5_000
        while (FailingToneGenerator.attempts < 2 && System.currentTimeMillis() < deadline) {
            page.startSiren()
            Thread.sleep(50)
        }
        assertEquals(2, FailingToneGenerator.attempts)
    }
}
