/*
 * Contract for answering a pending folder pick, either through success or through error.
 */
package app.channel;

/** Answers a pending folder pick once: the chosen tree, null for a cancelled pick, or an error. */
public interface PickerCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
