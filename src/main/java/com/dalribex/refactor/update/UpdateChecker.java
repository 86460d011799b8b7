package com.dalribex.refactor.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.betfair.sportsbook.R;
import com.dalribex.network.UnexpectedResponseException;
import com.dalribex.refactor.update.model.Archive;
import com.dalribex.refactor.update.model.Config;
import com.dalribex.refactor.update.model.Flavor;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import config.ServerConfig;

import java.io.IOException;

import mg.ErrorLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the update config from the server and, when this build is below the archive's minimum
 * version code, shows {@link ForceUpdateFragment}; otherwise the listener is told to go on. The
 * config is fetched off the main thread and every callback runs on the main thread.
 */
public final class UpdateChecker {

  private static final String TAG_UPDATE_FRAGMENT = "TAG_UPDATE_FRAGMENT";
  // WrapperActivity.onActivityResult treats this request code with RESULT_CANCELED as a cancelled update.
  public static final int REQUEST_CODE_UPDATE = 10;
  private static final String CONFIG_PATH = "update/config.json";

  /**
   * One client and one adapter serve every checker; both are built once, when the class is loaded.
   */
  private static final OkHttpClient httpClient = new OkHttpClient();
  private static final JsonAdapter<Config> configAdapter = new Moshi.Builder().build().adapter(Config.class);

  private final FragmentActivity activity;
  /**
   * OkHttp calls its callbacks on its own threads, so everything that touches the activity or the
   * listener is posted through this handler.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private UpdateCheckListener listener;

  private UpdateChecker(FragmentActivity activity) {
    this.activity = activity;
  }

  public static UpdateChecker with(FragmentActivity activity) {
    return new UpdateChecker(activity);
  }

  /**
   * Sets the listener and starts the check.
   */
  public UpdateChecker setListener(UpdateCheckListener listener) {
    this.listener = listener;
    // Each call starts a new fetch, so setting the listener twice fetches the config twice.
    fetchConfig();
    return this;
  }

  private void fetchConfig() {
    Request request;
    // A malformed base URL makes Request.Builder.url throw IllegalArgumentException; the app then
    // goes on without the check instead of crashing.
    try {
      request = new Request.Builder()
          .url(ServerConfig.baseUrl(activity) + CONFIG_PATH)
          .get()
          .build();
    } catch (IllegalArgumentException e) {
      onConfigFailed(e);
      return;
    }

    httpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        onConfigFailed(e);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // The body is closed on every path, including the ones that throw.
        try (ResponseBody body = response.body()) {
          if (!response.isSuccessful() || body == null) {
            throw new UnexpectedResponseException(response);
          }
          // Moshi returns null for a JSON null document, which is treated like a malformed config.
          Config config = configAdapter.fromJson(body.source());
          if (config == null) {
            throw new JsonDataException("Empty update config");
          }
          Flavor flavor = config.findFlavorMatchingApplicationId();
          // A config with no flavor for this application id gives a null archive, which means no
          // update.
          Archive archive = flavor != null ? flavor.getArchive() : null;
          mainHandler.post(() -> onArchiveLoaded(archive));
        } catch (IOException | RuntimeException e) {
          onConfigFailed(e);
        }
      }
    });
  }

  private void onConfigFailed(Exception e) {
    ErrorLogger.log(e);
    mainHandler.post(this::continueWithoutUpdate);
  }

  private void onArchiveLoaded(Archive archive) {
    // The response can arrive after the activity has finished; then neither a fragment nor the
    // listener is touched.
    if (isActivityGone()) {
      return;
    }
    if (isUpdateRequired(archive)) {
      showForceUpdate(archive);
    } else {
      continueWithoutUpdate();
    }
  }

  /**
   * An update is forced only when the archive can be installed on this device (its minimum SDK)
   * and this build's version code is below the archive's minimum.
   */
  private boolean isUpdateRequired(Archive archive) {
    // Without a download URL there is nothing to open, so the update is not forced.
    if (archive == null || archive.getDownloadUrl() == null
        || Build.VERSION.SDK_INT < archive.getMinSdkVersion()) {
      return false;
    }
    try {
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // The long version code also covers versionCodeMajor. For example, build 120 with a minimum
      // of 121 is forced, and build 121 is not.
      return PackageInfoCompat.getLongVersionCode(packageInfo) < archive.getMinVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      ErrorLogger.log(e);
      return false;
    }
  }

  private void showForceUpdate(Archive archive) {
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // A fragment restored by the system has no dismiss listener, so it is replaced by a new one.
    Fragment restored = fragmentManager.findFragmentByTag(TAG_UPDATE_FRAGMENT);
    if (restored != null) {
      transaction.remove(restored);
    }
    // Allowing state loss keeps the commit from throwing when the response arrives after the
    // activity saved its state.
    transaction
        .add(R.id.layout_content, ForceUpdateFragment.newInstance(() -> startUpdate(archive)), TAG_UPDATE_FRAGMENT)
        .commitAllowingStateLoss();
  }

  /**
   * Removes the update screen and opens the archive's download URL; the result comes back to the
   * activity under {@link #REQUEST_CODE_UPDATE}.
   */
  private void startUpdate(Archive archive) {
    if (isActivityGone()) {
      return;
    }
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag(TAG_UPDATE_FRAGMENT);
    if (fragment != null) {
      // The update screen is removed before the download opens; the request code lets the activity
      // handle the return.
      fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(archive.getDownloadUrl()));
    try {
      activity.startActivityForResult(intent, REQUEST_CODE_UPDATE);
    } catch (ActivityNotFoundException e) {
      ErrorLogger.log(e);
      // With no app to open the URL, the user goes on with the current build.
      continueWithoutUpdate();
    }
  }

  private void continueWithoutUpdate() {
    // A null listener or a finishing activity makes this do nothing.
    if (listener != null && !isActivityGone()) {
      listener.requestUpdateCheck();
    }
  }

  private boolean isActivityGone() {
    return activity.isFinishing() || activity.isDestroyed();
  }

  public interface UpdateCheckListener {
    void requestUpdateCheck();
  }
}
