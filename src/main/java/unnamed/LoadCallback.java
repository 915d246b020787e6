package unnamed;

/**
 * Receives the result of a background load.
 */
public interface LoadCallback<T> {
    void onResult(T result);
}
