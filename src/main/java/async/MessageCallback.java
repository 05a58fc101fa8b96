package async;

/**
 * Receives the result of a task, typed by the code that made the callback.
 */
public interface MessageCallback<T> {
    void onMessage(T value);
}
