/*
 * Posts an open event for one push, as a JSON body, to the tracking URL given at construction,
 * through one OkHttp client that every instance shares. The outcome goes to onIoError when the
 * request fails, to onSuccess with the body text on a 2xx answer, and to onError otherwise,
 * including when the JSON cannot be built and nothing is sent.
 */
package campaign;

import com.neolane.android.v1.NeolaneException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the Neolane (Adobe Campaign) tracking server that a push was opened. The call runs in the
 * background and its outcome reaches the callback on a background thread.
 */
public final class NeolaneClient {

  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * Shared so that all instances reuse one OkHttp connection pool and dispatcher.
   */
  private static final OkHttpClient client = new OkHttpClient();

  private final HttpUrl trackingUrl;

  public NeolaneClient(HttpUrl trackingUrl) {
    this.trackingUrl = trackingUrl;
  }

  public void trackOpen(int messageId, String deliveryId, final ResponseCallback callback) {
    JSONObject event = new JSONObject();
    try {
      // The body reads, for example, {"event":"open","messageId":42,"deliveryId":"d1"}.
      event.put("event", "open").put("messageId", messageId).put("deliveryId", deliveryId);
    } catch (JSONException e) {
      callback.onError(new NeolaneException(e.getMessage()), null);
      // No request is made here, and every callback in this class passes null as additionalInfo.
      return;
    }

    Request request = new Request.Builder()
        .url(trackingUrl)
        .post(RequestBody.create(event.toString(), JSON))
        .build();

    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.onIoError(e, null);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The body is closed on every status, and a missing body reads as empty text.
        try (ResponseBody body = response.body()) {
          String text = body == null ? "" : body.string();
          if (response.isSuccessful()) {
            callback.onSuccess(text, null);
          } else {
            // A status outside 200-299, such as 404, keeps only its code, and the body text read
            // above is dropped.
            callback.onError(new NeolaneException("Unexpected status: " + response.code()), null);
          }
        }
      }
    });
  }

  /**
   * The outcome of a tracking call.
   */
  public interface ResponseCallback {

    void onError(NeolaneException e, Object additionalInfo);

    void onSuccess(String result, Object additionalInfo);

    void onIoError(IOException e, Object additionalInfo);
  }
}
