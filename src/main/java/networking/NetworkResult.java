package networking;

/**
 * The outcome of one HTTP call.
 */
public final class NetworkResult<T> {
}
