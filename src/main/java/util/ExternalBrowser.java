package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import mg.ErrorLogger;

/**
 * Opens links in a browser outside the app.
 */
public final class ExternalBrowser {

  private ExternalBrowser() {
  }

  /** The package of the default browser, or null when there is none (or the user has not chosen one). */
  public static String resolve(Context context) {
    // A bare https link asks which app takes web links in general.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
    ResolveInfo info = context.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
    // The "android" package answers when no default is set (the system chooser), so that case
    // gives null.
    if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
      return null;
    }
    return info.activityInfo.packageName;
  }

  /** Opens the URL in the browser package, or in any app that takes it when the package is null. */
  public static void open(Context context, String browserPackage, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (browserPackage != null) {
      intent.setPackage(browserPackage);
    }
    if (!(context instanceof Activity)) {
      // Starting an activity from a context that is not an activity needs a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      ErrorLogger.log(e);
    }
  }
}
