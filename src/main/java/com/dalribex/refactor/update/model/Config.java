/*
 * Wraps a list of flavors and picks the one whose application id equals a fixed id.
 */
package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class Config {

  private List<Flavor> flavors;

  /**
   * Returns the first match in list order, or null when no flavor matches.
   */
  public Flavor findFlavorMatchingApplicationId() {
    for (Flavor flavor : flavors) {
      if (flavor.getApplicationId().equals("com.betfair.sportsbook")) {
        return flavor;
      }
    }
    return null;
  }
}
