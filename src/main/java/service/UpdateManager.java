/*
 * Fetches this device's jurisdiction from the "jurisdiction" path under the configured base URL
 * and hands the answer to the listener on the main thread. Each addListener call starts its own
 * request and does not keep the listener. Every failure the code catches (a rejected URL, a failed
 * call, a bad status or body, a parse error) falls back to the shared default JurisdictionResponse
 * instance, so the listener hears exactly one answer per call.
 */
package service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalribex.data.helper.model.JurisdictionResponse;
import com.dalribex.network.UnexpectedResponseException;

import java.io.IOException;

import javax.inject.Inject;

import config.ServerConfig;

import mg.ErrorLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.JsonUtils;

/**
 * Resolves the jurisdiction of this device from the jurisdiction service.
 */
public class UpdateManager {

  /**
   * Hears the resolved jurisdiction, on the main thread.
   */
  public interface UpdateListener {

    void onJurisdictionResolved(JurisdictionResponse response);
  }

  /**
   * One client shared by all instances, so its connection pool and threads are reused across
   * requests.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient();

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Inject
  public UpdateManager(Context context) {
    this.context = context;
  }

  /**
   * Asks the jurisdiction service off the main thread and calls the listener back with its answer,
   * or with the built-in defaults when the call or the parsing fails.
   */
  public void addListener(UpdateListener listener) {
    Request request;
    try {
      // Request.Builder.url throws IllegalArgumentException for text that is not an http or https
      // URL, for example a malformed base URL; that case is answered with the defaults at once.
      request = new Request.Builder().url(ServerConfig.baseUrl(context) + "jurisdiction").get().build();
    } catch (IllegalArgumentException e) {
      ErrorLogger.log(e);
      deliver(listener, JurisdictionResponse.JurisdictionResponseHolder.getInstance());
      return;
    }

    CLIENT.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        ErrorLogger.log(e);
        deliver(listener, JurisdictionResponse.JurisdictionResponseHolder.getInstance());
      }

      @Override
      public void onResponse(Call call, Response response) {
        JurisdictionResponse jurisdiction;
        // try-with-resources closes the body on every path; throwing on a non-2xx status or a
        // missing body sends those cases down the same fallback as a parse error.
        try (ResponseBody body = response.body()) {
          if (!response.isSuccessful() || body == null) {
            throw new UnexpectedResponseException(response);
          }
          jurisdiction = JsonUtils.parse(body.string(), JurisdictionResponse.class);
        } catch (IOException | RuntimeException e) {
          ErrorLogger.log(e);
          jurisdiction = JurisdictionResponse.JurisdictionResponseHolder.getInstance();
        }
        deliver(listener, jurisdiction);
      }
    });
  }

  private void deliver(UpdateListener listener, JurisdictionResponse response) {
    // OkHttp calls back on its own threads, so posting here keeps the listener on the main thread;
    // the early-failure path posts too, so the listener never runs inside addListener.
    mainHandler.post(() -> listener.onJurisdictionResolved(response));
  }
}
