package service;

import javax.inject.Inject;

/**
 * Held by the wrapper screen for its services; the screen calls none of its members yet.
 */
public class ServiceHelper {

  /**
   * Has no state; the constructor only lets the injector create it.
   */
  @Inject
  public ServiceHelper() {
  }
}
