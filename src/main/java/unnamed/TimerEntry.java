/*
 * One reminder timer of a session, as parseTimers reads it from the JSON list.
 */
package unnamed;

public final class TimerEntry {

    public final String id;
    public final String kind;
    public final String label;
    /**
     * Null while the timer was never reset; such a timer neither alerts nor counts as running.
     */
    public final Long lastResetAtMs;
    public final long intervalMs;
    public final boolean enabled;

    public TimerEntry(String id, String kind, String label, Long lastResetAtMs, long intervalMs, boolean enabled) {
        this.id = id;
        this.kind = kind;
        this.label = label;
        this.lastResetAtMs = lastResetAtMs;
        this.intervalMs = intervalMs;
        this.enabled = enabled;
    }
}
