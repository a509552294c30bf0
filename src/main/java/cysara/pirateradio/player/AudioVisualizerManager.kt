package cysara.pirateradio.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import cysara.pirateradio.service.RadioPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coroutine-based and hardware-sensor based audio visualization provider.
 * Binds a hardware Visualizer to the player's audio session ID when RECORD_AUDIO is granted,
 * and otherwise falls back to a procedural animation engine while playback is running.
 */
class AudioVisualizerManager(private val context: Context) {

    /**
     * Starts at 0.1 per band so bars are visible before the first frame arrives.
     */
    private val _fftData = MutableStateFlow(FloatArray(32) { 0.1f }) // 32 frequency bands
    val fftData: StateFlow<FloatArray> = _fftData.asStateFlow()

    private val _waveform = MutableStateFlow(FloatArray(64) { 0f }) // 64 time samples
    val waveform: StateFlow<FloatArray> = _waveform.asStateFlow()

    private var visualizer: Visualizer? = null
    private var isRealVisualizerActive = false
    private var lastValidAudioSessionId = -1
    
    private var simulationJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    companion object {
        private const val TAG = "AudioVisualizerManager"
    }

    /**
     * Checks if RECORD_AUDIO permission is granted
     */
    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Starts or stops the visualization depending on playback state.
     * Tries to attach a real hardware visualizer if permissions & audio session are valid.
     */
    @Synchronized
    fun start(isPlaying: Boolean) {
        if (!isPlaying) {
            stop()
            return
        }

        // 1. Try to create real hardware Visualizer if permissions & Session ID are ready
        val currentSessionId = RadioPlaybackService.currentAudioSessionId
        if (hasRecordPermission() && currentSessionId > 0) {
            // Rebinds only when nothing is bound or the session ID changed; a repeated start(true)
            // with the same session keeps the existing Visualizer and skips the simulation.
            if (visualizer == null || currentSessionId != lastValidAudioSessionId) {
                releaseHardwareVisualizer() // clean up existing
                try {
                    val v = Visualizer(currentSessionId)
                    // Held at once, so a throw below still lets releaseHardwareVisualizer() free it.
                    visualizer = v
                    // Use the smallest supported capture size, but at least 128
                    val range = Visualizer.getCaptureSizeRange()
                    // getCaptureSizeRange() returns [min, max]; a 128-byte capture gives 2 bytes
                    // per waveform point and 64 FFT bins.
                    v.captureSize = range[0].coerceAtLeast(128)

                    val listener = object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                            if (waveform == null || waveform.isEmpty()) return
                            // Downsample waveform bytes to 64 floats
                            val targetSize = 64
                            // With 128 bytes, step = 2 and the points read bytes 0, 2 … 126; under
                            // 64 bytes, step stays 1 and the index clamp repeats the last byte.
                            val step = (waveform.size / targetSize).coerceAtLeast(1)
                            val floats = FloatArray(targetSize)
                            for (i in 0 until targetSize) {
                                val idx = (i * step).coerceAtMost(waveform.size - 1)
                                // Bytes are unsigned 8-bit PCM centred on 128: 0 maps to -1.0, 128
                                // to 0.0, 255 to about 0.99.
                                floats[i] = ((waveform[idx].toInt() and 0xFF) - 128) / 128f
                            }
                            _waveform.value = floats
                        }

                        override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                            if (fft == null || fft.isEmpty()) return
                            // Process FFT magnitudes into 32 normalized bands
                            val targetBands = 32
                            val floats = FloatArray(targetBands)
                            // The bytes hold size/2 complex bins; 128 bytes give 64 bins and step
                            // = 2.
                            val step = (fft.size / 2 / targetBands).coerceAtLeast(1)
                            
                            for (i in 0 until targetBands) {
                                val idx = (i * step) * 2
                                val safeIdx = idx.coerceAtMost(fft.size - 2)
                                // The +2 offset skips the DC and FS/2 pair, so band i reads
                                // complex bin i*step + 1.
                                val realComp = fft[safeIdx + 2].toDouble()
                                val imaginaryComp = fft[safeIdx + 3].toDouble()
                                // Standard Android Visualizer FFT format is [DC, FS/2, R1, I1, R2, I2...]
                                val magnitude = Math.hypot(realComp, imaginaryComp).toFloat()
                                // Bytes are signed, so the magnitude reaches about 181; dividing
                                // by 80 saturates anything from 80 up, e.g. 40 gives 0.5.
                                floats[i] = (magnitude / 80f).coerceIn(0.05f, 1.0f) // scale to [0.05, 1.0]
                            }
                            // A fresh array each callback: StateFlow drops a value equal to the
                            // current one, and arrays compare by identity.
                            _fftData.value = floats
                        }
                    }

                    // The rate is in millihertz, here half the maximum, with both waveform and FFT
                    // callbacks on.
                    v.setDataCaptureListener(listener, Visualizer.getMaxCaptureRate() / 2, true, true)
                    v.setEnabled(true)
                    // These fields are set only after enabling succeeds, so a throw leaves nothing
                    // bound.
                    lastValidAudioSessionId = currentSessionId
                    isRealVisualizerActive = true
                    // The real data replaces the simulation that may have run until now.
                    stopSimulationEngine()
                    Log.d(TAG, "Hardware Visualizer attached to audioSessionId: $currentSessionId")
                } catch (e: Exception) {
                    // isRealVisualizerActive ends up false here, so step 2 starts the simulation.
                    Log.w(TAG, "Could not initialize hardware Visualizer, falling back to dynamic animation engine", e)
                    releaseHardwareVisualizer()
                    isRealVisualizerActive = false
                }
            }
        }

        // 2. If real Visualizer is not active, launch the procedural visualizer coroutine
        if (!isRealVisualizerActive) {
            startSimulationEngine()
        }
    }

    private fun startSimulationEngine() {
        // start() may be called repeatedly while playing; this keeps a single animation coroutine.
        if (simulationJob?.isActive == true) return

        simulationJob = scope.launch {
            val bands = FloatArray(32) { 0.2f }
            val samples = FloatArray(64) { 0f }

            while (isActive) {
                val t = SystemClock.uptimeMillis() / 1000.0 // time in seconds

                // Phase-shifted frequency bands wave
                for (i in 0 until 32) {
                    val freqOffset = i.toDouble()
                    // Layered sine waves
                    val baseWave = (Math.sin(t * (1.8 + freqOffset * 0.45) + freqOffset) * 0.5 + 0.5).toFloat()
                    // noisyMod adds ±0.3 to baseWave's [0, 1], and the clamp trims the sum; each
                    // band's own speed (1.8 + 0.45·i) and phase keep bands apart.
                    val noisyMod = (Math.sin((1.8 + freqOffset * 0.45) * 2.3 * t + freqOffset * 1.5) * 0.3).toFloat()
                    val value = (baseWave + noisyMod).coerceIn(0.08f, 0.98f)
                    
                    // Smoothly interpolate previous values to make transitions fluid
                    bands[i] = bands[i] * 0.65f + value * 0.35f
                }
                // bands is mutated in place, so a copy is published; the 65/35 smoothing closes
                // about 88% of a jump in 5 frames (0.65^5 ≈ 0.12), about 200 ms.
                _fftData.value = bands.copyOf()

                // Sinusoidal waveform for oscilloscope
                for (i in 0 until 64) {
                    val timeIdx = i.toDouble() / 64.0
                    // Weights 0.7 and 0.3 keep samples within [-1, 1], the hardware waveform's
                    // range.
                    val sineVal = (Math.sin(t * 6.0 + timeIdx * 10.0) * 0.7 + Math.sin(t * 11.0 + timeIdx * 20.0) * 0.3).toFloat()
                    samples[i] = sineVal
                }
                _waveform.value = samples.copyOf()

                // delay() is also where cancellation from stopSimulationEngine() ends the loop.
                delay(40) // about 25 fps
            }
        }
    }

    private fun stopSimulationEngine() {
        simulationJob?.cancel()
        // Cleared so the next startSimulationEngine() launches a new job.
        simulationJob = null
    }

    @Synchronized
    fun stop() {
        releaseHardwareVisualizer()
        stopSimulationEngine()
        // Reset states to idle values
        _fftData.value = FloatArray(32) { 0.05f }
        _waveform.value = FloatArray(64) { 0f }
    }

    private fun releaseHardwareVisualizer() {
        // Errors are logged, not rethrown, so the reset below always runs.
        try {
            visualizer?.enabled = false
            visualizer?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing visualizer", e)
        }
        visualizer = null
        isRealVisualizerActive = false
    }
}
