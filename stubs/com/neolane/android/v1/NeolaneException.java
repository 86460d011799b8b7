// Stand-in for the Neolane (Adobe Campaign) SDK's NeolaneException (the SDK is not served here): the
// tracking server refused a call.
package com.neolane.android.v1;

public class NeolaneException extends Exception {

  public NeolaneException(String message) {
    super(message);
  }
}
