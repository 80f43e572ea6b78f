/*
 * Tests the RealtimeAudioPlayer module through Host. Base64 PCM is played from start to release,
 * and pause holds chunks back. Recording reads the fed microphone and sends it as onAudioPcm
 * events once RECORD_AUDIO is granted.
 */
package com.pribedor.realtimeaudio

import com.pribedor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioPlayerTest {
  private val host = Host(RuntimeEnvironment.getApplication())

  private fun call(function: String, vararg args: Any?) = host.call("RealtimeAudioPlayer.$function", *args)

  private fun stats() = call("getPlaybackStats").value as Map<*, *>

  @Test
  fun playbackRunsFromStartToRelease() {
    assertEquals(true, call("isAvailable").value)
    assertEquals("RealtimeAudioPlayer is not started", call("enqueuePcmBase64", "AAAA").message)

    // 16 base64 characters decode to 12 bytes, which at 2 bytes per mono frame is 6 frames.
    assertNull(call("start", 24000, 1).code)
    assertNull(call("enqueuePcmBase64", "AAAAAAAAAAAAAAAA").code)
    // Waits until all 6 frames have been played, after which none remain scheduled.
    host.idleUntil { stats()["playedFrames"] == 6L }
    assertEquals(0L, stats()["scheduledFrames"])
    assertEquals(6L, stats()["playedFrames"])
    call("pause")
    assertEquals(true, stats()["isPaused"])
    call("resume")
    assertEquals(false, stats()["isPaused"])

    // stop resets the played count and leaves the player not started; release after a fresh start
    // also leaves it not started.
    call("stop")
    assertEquals(0L, stats()["playedFrames"])
    assertEquals("RealtimeAudioPlayer is not started", call("enqueuePcmBase64", "AAAA").message)
    call("start", 16000, 2)
    call("release")
    assertEquals("RealtimeAudioPlayer is not started", call("enqueuePcmBase64", "AAAA").message)
  }

  @Test
  fun stereoFramesHoldFourBytesAndChunksWaitOutAPause() {
    call("start", 24000, 2)
    call("pause")
    // 32 base64 characters are 24 bytes, 6 stereo frames of 4 bytes; while paused they stay
    // scheduled and none is played.
    call("enqueuePcmBase64", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
    host.idleFor(100)
    assertEquals(6L, stats()["scheduledFrames"])
    assertEquals(0L, stats()["playedFrames"])
    call("resume")
    host.idleUntil { stats()["playedFrames"] == 6L }
    assertEquals(0L, stats()["scheduledFrames"])
    assertEquals(6L, stats()["playedFrames"])
    call("release")
  }

  @Test
  fun recordingNeedsThePermissionAndSendsPcmUntilStopped() {
    assertEquals("RECORD_AUDIO permission is required", call("startRecording", 16000).message)
    host.grantRecordAudio()
    assertNull(call("startRecording", 16000).code)
    // Each sample goes in as two little-endian bytes: 1, 2, 3, -1 give 01 00 02 00 03 00 FF FF,
    // which is "AQACAAMA//8=" in base64 and arrives in one event.
    host.feedMic(listOf(1, 2, 3, -1))
    assertEquals(
      listOf("RealtimeAudioPlayer.onAudioPcm" to mapOf("audioPcmBase64" to "AQACAAMA//8=", "sampleRate" to 16000, "channels" to 1)),
      host.events,
    )
    call("stopRecording")
    // After stopRecording, a further sample sends no event.
    host.feedMic(listOf(5))
    assertEquals(1, host.events.size)
  }
}
