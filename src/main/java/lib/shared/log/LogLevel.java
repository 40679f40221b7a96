/*
 * Lists log levels from the least to the most severe, each carrying its android.util.Log priority.
 */
package lib.shared.log;

/** The least severe log level written; each is an android.util.Log priority. */
public enum LogLevel {
    VERBOSE(android.util.Log.VERBOSE),
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR);

    /**
     * The value Log.setLevel expects, so a level can be applied by passing LogLevel.WARN.priority.
     */
    public final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
