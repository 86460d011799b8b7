/*
 * Describes one downloadable build: its URL, minimum SDK level, minimum version code and its own
 * version code. It has no setters, so its fields are filled only by reflection.
 */
package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

@Keep
public final class Archive {

  private String downloadUrl;
  private int minSdkVersion;
  private long minVersionCode;
  private long versionCode;

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public int getMinSdkVersion() {
    return minSdkVersion;
  }

  public long getMinVersionCode() {
    return minVersionCode;
  }

  public long getVersionCode() {
    return versionCode;
  }
}
