/*
 * Holds the most recent requested VAD session id behind synchronized methods, so every thread sees
 * one value.
 */
package ai.branenor.plugins.stt;

import java.util.Objects;

public final class VadSessionGate {
  private String requested;

  public synchronized void request(String id) {
    requested = id;
  }

  public synchronized void cancel(String id) {
    if (id == null || Objects.equals(requested, id)) requested = null;
  }

  public synchronized boolean isCurrent(String id) {
    return Objects.equals(requested, id);
  }
}
