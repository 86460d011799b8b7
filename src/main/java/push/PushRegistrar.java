package push;

import com.dalribex.network.UnexpectedStatusException;
import com.urbanairship.UAirship;

import config.ServerConfig;

import java.io.IOException;

import mg.ErrorLogger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's push token with the push registrar ({@code push/register} on the app's
 * server). The call blocks, so make it off the main thread.
 */
public final class PushRegistrar {

  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * One client for every call, so its connection pool and threads are shared by all registrations.
   */
  private static final OkHttpClient client = new OkHttpClient();

  private PushRegistrar() {
  }

  /**
   * @param customerId the signed-in customer the token belongs to, or null
   * @param channelId  the device's push channel id, or null
   * @return whether the registrar took the registration
   */
  public static boolean register(String appId, String packageName, String token, String customerId,
                                 String channelId) {
    JSONObject registration = new JSONObject();
    try {
      // putOpt leaves a null customer or channel id out of the body instead of sending it as a
      // null value.
      registration.put("appId", appId)
          .put("packageName", packageName)
          .put("token", token)
          .put("platform", "android")
          .putOpt("customerId", customerId)
          .putOpt("channelId", channelId);
    } catch (JSONException e) {
      ErrorLogger.log(e);
      return false;
    }

    Request request = new Request.Builder()
        .url(ServerConfig.baseUrl(UAirship.getApplicationContext()) + "push/register")
        .post(RequestBody.create(registration.toString(), JSON))
        .build();

    // Closing the response hands its connection back to the pool. Any status outside 200–299
    // counts as a refused registration.
    try (Response response = client.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        ErrorLogger.log(new UnexpectedStatusException(String.valueOf(response.code())));
        return false;
      }
      return true;
    } catch (IOException e) {
      ErrorLogger.log(e);
      return false;
    }
  }
}
