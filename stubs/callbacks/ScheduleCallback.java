/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package callbacks;

public interface ScheduleCallback {
    /** Told once how scheduling ended: null on success, else the failure. */
    void onSchedule(Exception error);
}
