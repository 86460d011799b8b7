/*
 * Pairs an application id with the archive that describes that build, and exposes both read-only
 * like the other update models.
 */
package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

@Keep
public final class Flavor {

  private String applicationId;
  private Archive archive;

  public String getApplicationId() {
    return applicationId;
  }

  public Archive getArchive() {
    return archive;
  }
}
