/*
 * Streams 16-bit PCM audio both ways for an Expo module. Base64 chunks from JavaScript are decoded
 * and written to a streaming AudioTrack on one background executor. Microphone input is read by
 * AudioRecord on its own thread, base64-encoded and posted to the main thread as onAudioPcm
 * events. Playback state is guarded by playbackLock and recording state by recordingLock, and each
 * side has a generation counter that is bumped on every reset or teardown so stale writes, reads
 * and queued events discard themselves. start must succeed before enqueuePcmBase64 accepts data,
 * and the byte and time counters feed getPlaybackStats.
 */
package com.pribedor.realtimeaudio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class RealtimeAudioPlayerModule : Module() {
  private val executor = Executors.newSingleThreadExecutor()
  private val playbackLock = Any()
  private val recordingLock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())
  private val started = AtomicBoolean(false)
  private val recording = AtomicBoolean(false)
  /**
   * Bumped on every start, reuse or release; each enqueue task captures the value and gives up
   * once it no longer matches.
   */
  private val playbackGeneration = AtomicInteger(0)
  private val recordingGeneration = AtomicInteger(0)
  private val currentSampleRate = AtomicInteger(24_000)
  private val currentChannelMask = AtomicInteger(AudioFormat.CHANNEL_OUT_MONO)
  /**
   * Counted in bytes: scheduled holds bytes accepted by enqueue but not yet written to the track,
   * and completed holds bytes the track has taken.
   */
  private val scheduledBytes = AtomicLong(0)
  private val completedBytes = AtomicLong(0)
  /**
   * Wall-clock time of the first enqueue since the last reset; 0 means nothing has been queued
   * yet.
   */
  private val playbackStartMs = AtomicLong(0)
  private val playbackPaused = AtomicBoolean(false)
  /**
   * Sum of finished pauses; pauseStartedMs holds the start of a pause still in progress, or 0 when
   * there is none.
   */
  private val pausedAccumulatedMs = AtomicLong(0)
  private val pauseStartedMs = AtomicLong(0)

  @Volatile
  private var audioTrack: AudioTrack? = null

  @Volatile
  private var audioRecord: AudioRecord? = null

  @Volatile
  private var recordingThread: Thread? = null

  override fun definition() = ModuleDefinition {
    Name("RealtimeAudioPlayer")

    Events("onAudioPcm")

    AsyncFunction("isAvailable") {
      true
    }

    AsyncFunction("start") { sampleRate: Int, channels: Int ->
      start(sampleRate, channels)
    }

    AsyncFunction("enqueuePcmBase64") { chunk: String ->
      enqueue(chunk)
    }

    AsyncFunction("stop") {
      stop()
    }

    AsyncFunction("pause") {
      pause()
    }

    AsyncFunction("resume") {
      resume()
    }

    AsyncFunction("release") {
      release()
    }

    AsyncFunction("getPlaybackStats") {
      getPlaybackStats()
    }

    AsyncFunction("startRecording") { sampleRate: Int ->
      startRecording(sampleRate)
    }

    AsyncFunction("stopRecording") {
      stopRecording()
    }

    // Playback and recording are torn down first; shutdownNow then discards write tasks that have
    // not started.
    OnDestroy {
      release()
      stopRecording()
      executor.shutdownNow()
    }
  }

  private fun start(sampleRate: Int, channels: Int) {
    val channelMask = if (channels == 2) {
      AudioFormat.CHANNEL_OUT_STEREO
    } else {
      AudioFormat.CHANNEL_OUT_MONO
    }
    // Rates below 8000 are raised with no upper bound, so 0 or -1 becomes 8000 and 48000 stays
    // 48000.
    val safeSampleRate = sampleRate.coerceAtLeast(8_000)
    synchronized(playbackLock) {
      val currentTrack = audioTrack
      if (
        started.get() &&
        currentTrack != null &&
        currentSampleRate.get() == safeSampleRate &&
        currentChannelMask.get() == channelMask
      ) {
        // Same format: reuse the existing track and drop anything still queued.
        currentTrack.pause()
        // Flushing after pause discards audio already in the track, and the generation bump makes
        // executor tasks for older chunks stop.
        currentTrack.flush()
        resetPlaybackCounters()
        playbackGeneration.incrementAndGet()
        currentTrack.play()
        return
      }

      // Format changed or no live track, so the old one is torn down, which also bumps the
      // generation.
      releaseLocked()

      val minBufferSize = AudioTrack.getMinBufferSize(
        safeSampleRate,
        channelMask,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      if (minBufferSize <= 0) {
        throw IllegalStateException("Unsupported AudioTrack format: ${safeSampleRate} Hz")
      }

      // Buffer is the larger of the minimum size and one tenth of the rate, doubled; at 24000 Hz
      // with a 1920-byte minimum that is 2400 * 2 = 4800 bytes.
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(safeSampleRate)
            .setChannelMask(channelMask)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(minBufferSize.coerceAtLeast(safeSampleRate / 10) * 2)
        .build()

      // A track that failed to initialize is released before throwing so its native resources are
      // not held.
      if (track.state != AudioTrack.STATE_INITIALIZED) {
        track.release()
        throw IllegalStateException("AudioTrack failed to initialize")
      }

      currentSampleRate.set(safeSampleRate)
      currentChannelMask.set(channelMask)
      resetPlaybackCounters()
      audioTrack = track
      started.set(true)
      playbackGeneration.incrementAndGet()
      // If play throws, the started flag and track field are rolled back so enqueue rejects chunks
      // instead of writing to a released track.
      try {
        track.play()
      } catch (t: Throwable) {
        started.set(false)
        audioTrack = null
        track.release()
        throw t
      }
    }
  }

  private fun pause() {
    synchronized(playbackLock) {
      if (!started.get()) {
        return
      }
      val currentTrack = audioTrack ?: return
      // getAndSet keeps the first pause time when pause is called repeatedly.
      if (!playbackPaused.getAndSet(true)) {
        pauseStartedMs.set(System.currentTimeMillis())
      }
      currentTrack.pause()
    }
  }

  private fun resume() {
    synchronized(playbackLock) {
      if (!started.get()) {
        return
      }
      val currentTrack = audioTrack ?: return
      // Pause time is added only if a pause was recorded; resume without a prior pause just calls
      // play.
      if (playbackPaused.getAndSet(false)) {
        val pausedAt = pauseStartedMs.get()
        if (pausedAt > 0) {
          pausedAccumulatedMs.addAndGet(System.currentTimeMillis() - pausedAt)
        }
        pauseStartedMs.set(0)
      }
      currentTrack.play()
      (playbackLock as Object).notifyAll()
    }
  }

  private fun enqueue(chunk: String) {
    // An empty chunk returns here without checking that playback has started.
    val bytes = Base64.decode(chunk, Base64.DEFAULT)
    if (bytes.isEmpty()) {
      return
    }

    // Counters are updated under the lock before hand-off so stats include the chunk at once, and
    // the generation is read in the same critical section.
    val generation = synchronized(playbackLock) {
      if (!started.get() || audioTrack == null) {
        throw IllegalStateException("RealtimeAudioPlayer is not started")
      }
      if (playbackStartMs.get() == 0L) {
        playbackStartMs.set(System.currentTimeMillis())
      }
      scheduledBytes.addAndGet(bytes.size.toLong())
      playbackGeneration.get()
    }

    // The single-thread executor writes chunks in call order; each write holds playbackLock, so
    // start, stop and release wait for it to return before touching the track. While playback is
    // paused the task waits on the lock, which frees it, as a write to a paused track can block.
    executor.execute {
      synchronized(playbackLock) {
        val currentTrack = audioTrack
        if (currentTrack == null || !started.get() || playbackGeneration.get() != generation) {
          // If the generation changed, the counters were already reset, and subtracting would push
          // scheduledBytes below zero.
          if (playbackGeneration.get() == generation) {
            scheduledBytes.addAndGet(-bytes.size.toLong())
          }
          return@execute
        }

        var offset = 0
        try {
          while (offset < bytes.size) {
            while (playbackPaused.get() && started.get() && playbackGeneration.get() == generation) {
              (playbackLock as Object).wait()
            }
            if (!started.get() || playbackGeneration.get() != generation) {
              break
            }
            // In stream mode write may accept fewer bytes than offered, so the loop advances the
            // offset; zero or an error code ends the chunk.
            val written = currentTrack.write(bytes, offset, bytes.size - offset)
            if (written <= 0) {
              break
            }
            offset += written
            completedBytes.addAndGet(written.toLong())
            scheduledBytes.addAndGet(-written.toLong())
          }
        } catch (_: Throwable) {}

        // Unwritten bytes only count against the queue of the generation they belong to.
        if (offset < bytes.size && playbackGeneration.get() == generation) {
          scheduledBytes.addAndGet(-(bytes.size - offset).toLong())
        }
      }
    }
  }

  /**
   * Every conversion counts two bytes per channel in a frame; at 24000 Hz mono, 48000 played bytes
   * give 24000 frames and 1000 ms.
   */
  private fun getPlaybackStats(): Map<String, Any> {
    val sampleRate = currentSampleRate.get()
    val scheduled = scheduledBytes.get().coerceAtLeast(0)
    val played = completedBytes.get().coerceAtLeast(0)
    val bytesPerFrame = if (currentChannelMask.get() == AudioFormat.CHANNEL_OUT_STEREO) 4 else 2
    val bytesPerSecond = sampleRate * bytesPerFrame
    val playedMs = if (bytesPerSecond > 0) ((played.toDouble() / bytesPerSecond) * 1_000.0).toInt() else 0
    // Elapsed time is now minus first enqueue minus all pause time, including a pause still
    // running; start 10000, now 15000 and 1200 ms paused give 3800.
    val elapsedMs = if (playbackStartMs.get() > 0) {
      val pausedMs = pausedAccumulatedMs.get()
      val pausedSpan = if (playbackPaused.get() && pauseStartedMs.get() > 0) {
        pausedMs + (System.currentTimeMillis() - pauseStartedMs.get())
      } else {
        pausedMs
      }
      (System.currentTimeMillis() - playbackStartMs.get() - pausedSpan).toInt()
    } else {
      0
    }
    // playbackElapsedMs falls back to the duration derived from written bytes when the clock value
    // is not positive.
    return mapOf(
      "sampleRate" to sampleRate,
      "scheduledFrames" to (scheduled / bytesPerFrame),
      "playedFrames" to (played / bytesPerFrame),
      "playbackElapsedMs" to if (elapsedMs > 0) elapsedMs else playedMs,
      "queuedDurationMs" to (((scheduled.toDouble() / bytesPerSecond) * 1_000.0).toInt()),
      "isPaused" to playbackPaused.get(),
    )
  }

  /**
   * stop and release run the same steps.
   */
  private fun stop() {
    synchronized(playbackLock) {
      started.set(false)
      releaseLocked()
    }
  }

  private fun release() {
    synchronized(playbackLock) {
      started.set(false)
      releaseLocked()
    }
  }

  /**
   * Caller must hold playbackLock; the generation is bumped before teardown so pending tasks bail,
   * and release runs in finally even when pause, flush or stop throws.
   */
  private fun releaseLocked() {
    val currentTrack = audioTrack
    audioTrack = null
    playbackGeneration.incrementAndGet()
    resetPlaybackCounters()
    if (currentTrack != null) {
      try {
        currentTrack.pause()
        currentTrack.flush()
        currentTrack.stop()
      } catch (_: Throwable) {} finally {
        currentTrack.release()
      }
    }
  }

  private fun resetPlaybackCounters() {
    scheduledBytes.set(0)
    completedBytes.set(0)
    playbackStartMs.set(0)
    playbackPaused.set(false)
    pausedAccumulatedMs.set(0)
    pauseStartedMs.set(0)
    // Callers hold playbackLock; a write task waiting out a pause wakes and sees the reset.
    (playbackLock as Object).notifyAll()
  }

  private fun startRecording(sampleRate: Int) {
    // Context and permission are checked before taking the lock; either failure throws and leaves
    // any current recording running.
    val context = appContext.reactContext ?: throw IllegalStateException("React context is not available")
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("RECORD_AUDIO permission is required")
    }

    val safeSampleRate = sampleRate.coerceAtLeast(8_000)
    synchronized(recordingLock) {
      // Any earlier recording is stopped first, so at most one AudioRecord and one reader thread
      // belong to the current generation.
      stopRecordingLocked()

      val minBufferSize = AudioRecord.getMinBufferSize(
        safeSampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      if (minBufferSize <= 0) {
        throw IllegalStateException("Unsupported AudioRecord format: ${safeSampleRate} Hz")
      }

      // The buffer size is raised to at least 2560 bytes when the reported minimum is smaller.
      val record = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        safeSampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minBufferSize.coerceAtLeast(2560),
      )
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        record.release()
        throw IllegalStateException("AudioRecord failed to initialize")
      }

      // The loop receives this generation; each failure below bumps it again so nothing treats the
      // released record as live.
      val generation = recordingGeneration.incrementAndGet()
      audioRecord = record
      recording.set(true)
      try {
        record.startRecording()
      } catch (t: Throwable) {
        recording.set(false)
        audioRecord = null
        recordingGeneration.incrementAndGet()
        record.release()
        throw t
      }
      // startRecording can return without throwing yet not be recording, so the state is checked
      // explicitly.
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        recording.set(false)
        audioRecord = null
        recordingGeneration.incrementAndGet()
        record.release()
        throw IllegalStateException("AudioRecord failed to start")
      }

      recordingThread = thread(name = "RealtimeAudioRecorder") {
        recordLoop(record, safeSampleRate, generation)
      }
    }
  }

  private fun recordLoop(recorder: AudioRecord, sampleRate: Int, generation: Int) {
    // 640 bytes hold 320 mono 16-bit samples per read, for example 20 ms at 16000 Hz.
    val buffer = ByteArray(640)
    try {
      while (recording.get() && recordingGeneration.get() == generation) {
        val read = try {
          recorder.read(buffer, 0, buffer.size)
        } catch (_: Throwable) {
          break
        }
        if (read <= 0) {
          // These error codes end the loop for good; any other non-positive result is retried.
          if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE || read == AudioRecord.ERROR_DEAD_OBJECT) {
            return
          }
          continue
        }
        if (recordingGeneration.get() != generation) {
          return
        }
        // The read buffer is reused on the next pass, so each event gets its own copy before
        // encoding.
        val chunk = buffer.copyOf(read)
        val encoded = Base64.encodeToString(chunk, Base64.NO_WRAP)
        mainHandler.post {
          // Checked again on the main thread because a stop or restart may run between post and
          // delivery.
          if (recording.get() && recordingGeneration.get() == generation) {
            sendEvent(
              "onAudioPcm",
              mapOf(
                "audioPcmBase64" to encoded,
                "sampleRate" to sampleRate,
                "channels" to 1,
              ),
            )
          }
        }
      }
    } finally {
      // The flag is cleared only while this generation is current, so an exiting old loop cannot
      // stop a newer session.
      if (recordingGeneration.get() == generation) {
        recording.set(false)
      }
    }
  }

  private fun stopRecording() {
    synchronized(recordingLock) {
      stopRecordingLocked()
    }
  }

  /**
   * Caller must hold recordingLock. The flag and generation change first so the loop and queued
   * events see the stop; the thread is interrupted rather than joined, and not interrupted when
   * the call comes from the reader thread itself.
   */
  private fun stopRecordingLocked() {
    recording.set(false)
    recordingGeneration.incrementAndGet()
    val recorder = audioRecord
    audioRecord = null
    val thread = recordingThread
    recordingThread = null

    if (recorder != null) {
      try {
        recorder.stop()
      } catch (_: Throwable) {} finally {
        recorder.release()
      }
    }
    if (thread != null && thread != Thread.currentThread()) {
      thread.interrupt()
    }
  }
}
