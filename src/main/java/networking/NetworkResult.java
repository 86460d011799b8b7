package networking;

/**
 * The outcome of one HTTP call: its status code and its parsed body.
 */
public final class NetworkResult<T> {

  private final int code;
  private final T body;

  public NetworkResult(int code, T body) {
    this.code = code;
    this.body = body;
  }

  public int getCode() {
    return code;
  }

  public T getBody() {
    return body;
  }

  @Override
  public String toString() {
    return "NetworkResult{code=" + code + ", body=" + body + "}";
  }
}
