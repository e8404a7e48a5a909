package ai.branenor.plugins.stt

/** Monotonic microphone/runtime route state.
 *
 * A generation belongs to exactly one selected communication device. Capture
 *  may be enabled only after that exact generation has been confirmed ready.
 * Closing increments the generation so late completions cannot resurrect a
 * previous capture or claim a stale input as their own. */
internal class VoiceRouteState {
  data class Snapshot(val device: Int?, val generation: Long, val ready: Boolean)

  @Volatile
  var snapshot = Snapshot(null, 0, false)
    private set

  /**
   * A start snapshot is honoured only while ready and unchanged; selecting another device or
   * closing bumps the generation and rejects it.
   */
  fun accepts(start: Snapshot): Boolean =
    start.ready && snapshot == start

  @Synchronized
  fun select(device: Int) {
    // Reselecting the current device keeps both generation and readiness.
    if (snapshot.device != device) {
      snapshot = Snapshot(device, snapshot.generation + 1, false)
    }
  }

  @Synchronized
  fun confirm(deviceId: Int) {
    // A confirm for a device no longer selected is ignored.
    if (snapshot.device == deviceId) {
      snapshot = snapshot.copy(ready = true)
    }
  }

  @Synchronized
  fun close() {
    snapshot = Snapshot(null, snapshot.generation + 1, false)
  }
}
