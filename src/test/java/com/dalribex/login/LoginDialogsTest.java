/*
 * Robolectric tests of the PIN and fingerprint login dialogs. Each test launches the app against
 * local servers, finds the wrapper's WebView and its bridge, gives the fingerprint sensor hardware
 * and one enrolled finger, and syncs user data with fingerprint login off. Dialogs are opened
 * through the page's native-login call or the activity's show methods. Tests drive them by typing
 * PINs, clicking buttons or firing sensor results, then check the views, the stored session and
 * the last script run in the page. Background calls finish off the main thread, so the helpers
 * alternate looper idling with short real sleeps.
 */
package com.dalribex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.betfair.sportsbook.R;
import com.dalribex.AppStart;
import com.dalribex.ui.MainActivity;
import com.dalribex.ui.common.widget.PinView;
import com.dalribex.wrapper.WrapperFragment;
import com.dalribex.wrapper.js.NativeApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import core.LoginSessionHelper;
import pc.BaseApplication;

/**
 * The PIN and fingerprint login dialogs, opened on MainActivity as the app starts
 * through the host calls the page's native-login request leads to, talking to the stand-in
 * sign-in server; the page hears results through the WebView's JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogsTest {

  /**
   * Passed to both show methods; the tests never read it back.
   */
  private static final String URL = "https://www.example.com/sport";
  /**
   * Tags the dialogs are found by. A null lookup means the dialog has closed (see isOpen).
   */
  private static final String PIN_TAG = "TAG_LOGIN_DIALOG_FRAGMENT";
  private static final String FINGERPRINT_TAG = "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT";

  private HttpServer server;
  private MainActivity activity;
  private WebView webView;
  /**
   * Shadow of the activity's FingerprintManager, used to set hardware and enrollment and to fire
   * match and miss results.
   */
  private ShadowFingerprintManager sensor;

  @Before
  public void start() throws Exception {
    server = AppStart.startServers();
    activity = AppStart.launch();
    AppStart.settle();
    webView = ((WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT")).getWebView();
    // Hardware present and one enrolled finger, so the fingerprint dialog can listen to the
    // sensor.
    sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
    sensor.setIsHardwareDetected(true);
    sensor.setDefaultFingerprints(1);
    // Every test starts with a user whose fingerprint login is off and not in setup mode; tests
    // that need other flags sync again.
    userData(false, false);
  }

  @After
  public void stop() {
    AppStart.close();
    AppStart.stopServers(server);
  }

  // --- helpers -----------------------------------------------------------------------------

  private NativeApi nativeApi() {
    // The object the app registered under the name NativeApi. Calling its methods here takes the
    // place of the page calling native code.
    return (NativeApi) shadowOf(webView).getJavascriptInterface("NativeApi");
  }

  /** The page syncs its user data as far as the dialogs read it. */
  private void userData(boolean fingerprintEnabled, boolean fingerprintSetupMode) throws Exception {
    // The JSON is built by concatenation, so the booleans print as literals. For example,
    // userData(true, false) ends in "fingerprintEnabled":true,"fingerprintSetupMode":false}.
    nativeApi().syncUserData("{\"sessionToken\":\"session-1\",\"username\":\"jsmith\",\"fingerprintEnabled\":"
        + fingerprintEnabled + ",\"fingerprintSetupMode\":" + fingerprintSetupMode + "}");
  }

  /** The sensor's callback that FingerprintManager holds while the app listens, or null. */
  private static FingerprintManager.AuthenticationCallback listening() {
    // Read from the shadow class's static field through ReflectionHelpers, so no shadow instance
    // is needed.
    return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
  }

  /** Runs the main looper (and its delayed posts) while the background calls finish. */
  private static void settle() throws InterruptedException {
    // Twenty rounds of 200 ms of looper time plus 20 ms of real sleep. That covers about 4 s of
    // posted work and gives background threads about 400 ms to post their results.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(20);
    }
  }

  private static void settleUntil(BooleanSupplier done) throws InterruptedException {
    // Up to 1500 rounds, which is about 30 s of real sleep and 300 s of looper time. The loop
    // stops as soon as the condition holds.
    for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(20);
    }
    // Fails with a message instead of going on when the condition never became true.
    assertTrue("timed out waiting", done.getAsBoolean());
    // One more settle lets the follow-up work posted by the same change finish.
    settle();
  }

  /** The last script the app ran in the page. */
  private String pageHeard() {
    // Only the last script is kept, so a check must run before any later script replaces it.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private boolean pageHeard(String call) {
    String script = pageHeard();
    // Substring match, so the call may sit anywhere in the last script. Null means no script has
    // run yet.
    return script != null && script.contains(call);
  }

  private LoginSessionHelper session() {
    return ((BaseApplication) activity.getApplication()).appComponent().getLoginSessionHelper();
  }

  private PinLoginDialogFragment openPin(int requestCode, int state) throws InterruptedException {
    // Opens the dialog directly, skipping the page; requestCode and state are passed through as
    // given.
    activity.showPinLoginDialog(requestCode, state, URL);
    settle();
    PinLoginDialogFragment dialog = (PinLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PIN_TAG);
    // Fails early if showing the dialog did not add it under its tag.
    assertNotNull(dialog);
    return dialog;
  }

  private FingerprintLoginDialogFragment openFingerprint(int requestCode, int state) throws InterruptedException {
    activity.showFingerprintLoginDialog(requestCode, state, URL);
    settle();
    FingerprintLoginDialogFragment dialog =
        (FingerprintLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FINGERPRINT_TAG);
    assertNotNull(dialog);
    return dialog;
  }

  private boolean isOpen(String tag) {
    // A closed dialog is removed from the fragment manager, so its tag no longer finds it.
    return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
  }

  /** Types a full PIN as the keyboard does: the dialog acts once the last digit is in. */
  private static void type(PinLoginDialogFragment dialog, String pin) throws InterruptedException {
    ((PinView) dialog.getView().findViewById(R.id.edit_text_pin_login)).setText(pin);
    // Setting the whole PIN at once is enough for the dialog to act; settle then lets its check
    // run.
    settle();
  }

  private static String text(androidx.fragment.app.Fragment dialog, int id) {
    return ((TextView) dialog.getView().findViewById(id)).getText().toString();
  }

  private static boolean visible(androidx.fragment.app.Fragment dialog, int id) {
    return dialog.getView().findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * The fingerprint status line. Robolectric's ShadowViewAnimator keeps its own displayed index,
   * so TextSwitcher.setText (which picks the child through the real index) always writes the same
   * child: that child holds the last status text.
   */
  private static String status(FingerprintLoginDialogFragment dialog) {
    TextSwitcher status = dialog.getView().findViewById(R.id.text_fingerprint_status);
    return ((TextView) status.getNextView()).getText().toString();
  }

  /** The page's native-login call; with no login method stored, it opens the PIN setup. */
  private PinLoginDialogFragment nativeLogin() throws InterruptedException {
    nativeApi().launchNativeLogin();
    settle();
    // Not asserted here; callers check the returned dialog through its views.
    return (PinLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PIN_TAG);
  }

  private void setUpPin(String pin) throws Exception {
    PinLoginDialogFragment setup = nativeLogin();
    // Confirms setup mode first, so the two entries below are the entry and its confirmation.
    assertEquals(activity.getString(R.string.login_pin_setup_input_code_details), text(setup, R.id.text_pin_login_details));
    type(setup, pin);
    type(setup, pin);
    // The activated message is in layout_dialog_container, so the wait ends once setup has
    // completed.
    settleUntil(() -> visible(setup, R.id.layout_dialog_container));
    // OK closes the activated dialog, so the caller continues with no dialog open.
    setup.getView().findViewById(R.id.button_pin_ok).performClick();
    settle();
  }

  // --- PIN dialog -------------------------------------------------------------------------

  @Test
  public void pinSetupAsksTwiceRestartsOnMismatchAndActivates() throws Exception {
    PinLoginDialogFragment setup = nativeLogin();
    assertEquals(activity.getString(R.string.login_pin_setup_input_code_details), text(setup, R.id.text_pin_login_details));

    type(setup, "1234");
    // After the first entry the dialog asks for confirmation and clears the field.
    assertEquals(activity.getString(R.string.login_pin_confirm_code_details), text(setup, R.id.text_pin_login_details));
    assertEquals("", text(setup, R.id.edit_text_pin_login));

    // A different second entry restarts setup: the mismatch error shows and the prompt returns to
    // the first-entry text.
    type(setup, "4321");
    assertEquals(activity.getString(R.string.login_pin_input_code_mismatch_details), text(setup, R.id.text_pin_login_error_details));
    assertTrue(visible(setup, R.id.text_pin_login_error_details));
    assertEquals(activity.getString(R.string.login_pin_setup_input_code_details), text(setup, R.id.text_pin_login_details));

    // A fresh matching pair completes setup.
    type(setup, "1234");
    type(setup, "1234");
    settleUntil(() -> visible(setup, R.id.layout_dialog_container));
    assertEquals(activity.getString(R.string.login_pin_activated_title), text(setup, R.id.text_dialog_title));
    // Setup reports to the page as a one-element array.
    assertTrue(pageHeard(), pageHeard("onNativeResult([true])"));

    setup.getView().findViewById(R.id.button_pin_ok).performClick();
    settle();
    assertTrue(!isOpen(PIN_TAG));
  }

  @Test
  public void pinLoginWithTheRightPinTellsThePage() throws Exception {
    setUpPin("2580");

    // Now that a PIN exists, the dialog opens in login mode and shows the plain input prompt.
    PinLoginDialogFragment login = openPin(2, 20);
    assertEquals(activity.getString(R.string.login_pin_input_code_details), text(login, R.id.text_pin_login_details));
    type(login, "2580");
    settleUntil(() -> !isOpen(PIN_TAG));
    // A successful PIN login reports a bare true, not an array.
    assertTrue(pageHeard(), pageHeard("onNativeResult(true)"));
  }

  @Test
  public void wrongPinShowsErrorKeepsInputAndThirdOneDeletesThePin() throws Exception {
    setUpPin("2580");

    PinLoginDialogFragment login = openPin(1, 20);
    type(login, "1111");
    // Waits for the server's rejection to fill in the error text.
    settleUntil(() -> text(login, R.id.text_pin_login_error_details).length() > 0);
    assertEquals(activity.getString(R.string.login_pin_incorrect_error), text(login, R.id.text_pin_login_error_details));
    // The field stays visible but is emptied for the next try.
    assertTrue(visible(login, R.id.edit_text_pin_login));
    assertEquals("", text(login, R.id.edit_text_pin_login));

    type(login, "1111");
    settleUntil(() -> text(login, R.id.text_pin_login_error_details).length() > 0);
    type(login, "1111");
    // The third wrong PIN hides the input; the error then starts with the PIN-deleted text.
    settleUntil(() -> !visible(login, R.id.edit_text_pin_login));
    assertTrue(text(login, R.id.text_pin_login_error_details)
        .startsWith(activity.getString(R.string.login_pin_deleted_error)));

    // "use password": closes with the password result
    login.getView().findViewById(R.id.button_normal_login).performClick();
    settle();
    assertTrue(!isOpen(PIN_TAG));
    // Closing through use password reports a four-element array.
    assertTrue(pageHeard(), pageHeard("onNativeResult([true,false,false,true])"));

    // The next native login sets a new PIN up, and that PIN logs in.
    setUpPin("3690");
    PinLoginDialogFragment again = openPin(2, 20);
    type(again, "3690");
    settleUntil(() -> !isOpen(PIN_TAG));
    assertTrue(pageHeard(), pageHeard("onNativeResult(true)"));
  }

  @Test
  public void pinForUnknownDeviceShowsItsError() throws Exception {
    // No PIN was set up in this test, so the server's answer leads to the unrecognised-device
    // error.
    PinLoginDialogFragment login = openPin(2, 20);
    type(login, "1234");
    settleUntil(() -> text(login, R.id.text_pin_login_error_details).length() > 0);
    assertEquals(activity.getString(R.string.login_pin_unrecognized_device_error), text(login, R.id.text_pin_login_error_details));
  }

  @Test
  public void offlinePinShowsNoConnectionAndBackCloses() throws Exception {
    PinLoginDialogFragment login = openPin(3, 20);
    // Goes offline after the dialog is open. The finally block switches back even when an
    // assertion fails.
    AppStart.setConnected(activity, false);
    try {
      type(login, "1234");
      assertEquals(activity.getString(R.string.login_pin_no_connection_error), text(login, R.id.text_pin_login_error_details));
      assertTrue(visible(login, R.id.edit_text_pin_login));

      // Back is delivered straight to the dialog's key listener. It closes the dialog and tells
      // the page that native login is no longer active.
      login.onKey(login.getView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      settle();
      assertTrue(!isOpen(PIN_TAG));
      assertTrue(pageHeard(), pageHeard("onNativeSetting(\"isNativeLoginActive\", false)"));
    } finally {
      AppStart.setConnected(activity, true);
    }
  }

  // --- fingerprint dialog -----------------------------------------------------------------

  private void setUpFingerprint() throws Exception {
    // Setup mode on, so opening the fingerprint dialog creates and registers a code.
    userData(true, true);
    FingerprintLoginDialogFragment setup = openFingerprint(4, 30);
    // Waits for both the stored code and the activated title, because the code is saved after a
    // background call.
    settleUntil(() -> session().getFingerprintPin() != null
        && activity.getString(R.string.login_fingerprint_activated_title).equals(text(setup, R.id.text_fingerprint_dialog_title)));
    setup.getView().findViewById(R.id.button_fingerprint_positive).performClick();
    settle();
    // Setup mode off again, so later dialogs open in login mode.
    userData(true, false);
  }

  @Test
  public void fingerprintSetupMakesAndRegistersASixDigitCode() throws Exception {
    userData(true, true);
    Locale locale = Locale.getDefault();
    // An Arabic default locale checks that the code stays six ASCII digits. Locale-aware number
    // formatting can produce other digits, and \d here matches only 0-9.
    Locale.setDefault(new Locale("ar"));
    FingerprintLoginDialogFragment setup = openFingerprint(4, 30);
    try {
      settleUntil(() -> activity.getString(R.string.login_fingerprint_activated_title)
          .equals(text(setup, R.id.text_fingerprint_dialog_title)));
    } finally {
      // Restored in finally so the locale change cannot leak into later tests in the same JVM.
      Locale.setDefault(locale);
    }

    String code = session().getFingerprintPin();
    assertNotNull(code);
    assertTrue(code, code.matches("\\d{6}"));
    assertEquals(activity.getString(R.string.login_fingerprint_success_activated_status), status(setup));
    assertTrue(pageHeard(), pageHeard("onNativeResult([true])"));

    setup.getView().findViewById(R.id.button_fingerprint_positive).performClick();
    settle();
    assertTrue(!isOpen(FINGERPRINT_TAG));
  }

  @Test
  public void fingerprintSetupOfflineShowsNoConnection() throws Exception {
    userData(true, true);
    // Offline before opening, so setup fails at once: it shows the no-connection texts and a retry
    // button and stores no code.
    AppStart.setConnected(activity, false);
    try {
      FingerprintLoginDialogFragment setup = openFingerprint(4, 30);
      assertEquals(activity.getString(R.string.setup_fingerprint_no_connection_error_content),
          text(setup, R.id.text_fingerprint_dialog_content));
      assertEquals(activity.getString(R.string.setup_fingerprint_no_connection_error_status), status(setup));
      assertEquals(activity.getString(R.string.action_retry), text(setup, R.id.button_fingerprint_positive));
      assertNull(session().getFingerprintPin());

      setup.getView().findViewById(R.id.button_fingerprint_negative).performClick();
      settle();
      assertTrue(!isOpen(FINGERPRINT_TAG));
      // Cancelling after a failed setup reports false as the first of four flags.
      assertTrue(pageHeard(), pageHeard("onNativeResult([false,false,false,true])"));
    } finally {
      AppStart.setConnected(activity, true);
    }
  }

  @Test
  public void fingerprintLoginMissThenMatchLogsInWithTheStoredCode() throws Exception {
    setUpFingerprint();

    FingerprintLoginDialogFragment login = openFingerprint(4, 40);
    // Login mode puts the synced username into its content text.
    assertEquals(activity.getString(R.string.login_fingerprint_title), text(login, R.id.text_fingerprint_dialog_title));
    assertEquals(activity.getString(R.string.login_fingerprint_content, "jsmith"), text(login, R.id.text_fingerprint_dialog_content));
    assertEquals(activity.getString(R.string.login_fingerprint_touch_sensor_status), status(login));

    // A miss changes the status but leaves the sensor listening, as the non-null pending callback
    // shows.
    sensor.authenticationFails();
    settle();
    assertEquals(activity.getString(R.string.login_fingerprint_not_recognised_status), status(login));
    assertNotNull("still listening", listening());

    sensor.authenticationSucceeds();
    // The match and the progress state come in one main-thread task, before the login's answer.
    boolean progressShown = false;
    // Runs one task at a time, up to 50. A full settle would run straight through to the close,
    // and the progress bar would never be seen. The loop also stops if the view goes away.
    for (int i = 0; i < 50 && !progressShown && login.getView() != null; i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      progressShown = login.getView() != null && visible(login, R.id.progress_bar_fingerprint_dialog);
    }
    assertTrue(progressShown);
    settleUntil(() -> !isOpen(FINGERPRINT_TAG));
    assertTrue(pageHeard(), pageHeard("onNativeResult([true])"));
  }

  @Test
  public void fingerprintLockoutShowsDisabledAndClosesWithPassword() throws Exception {
    setUpFingerprint();

    FingerprintLoginDialogFragment login = openFingerprint(4, 40);
    // Kept so the title can still be read after the dialog has closed.
    View view = login.getView();
    // Fires the lockout error on the callback the app registered.
    listening().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
    settle();

    assertEquals(activity.getString(R.string.login_fingerprint_error_title),
        ((TextView) view.findViewById(R.id.text_fingerprint_dialog_title)).getText().toString());
    assertTrue(!isOpen(FINGERPRINT_TAG));
    // Lockout closes the dialog with true as the first flag and false as the last.
    assertTrue(pageHeard(), pageHeard("onNativeResult([true,false,false,false])"));
  }

  @Test
  public void fingerprintUsePasswordAndCancelCloseWithTheirResults() throws Exception {
    userData(true, false);
    FingerprintLoginDialogFragment login = openFingerprint(4, 40);
    // In login mode the positive button acts as use password.
    login.getView().findViewById(R.id.button_fingerprint_positive).performClick();
    settle();
    assertTrue(!isOpen(FINGERPRINT_TAG));
    assertTrue(pageHeard(), pageHeard("onNativeResult([true,false,true,true])"));

    // Reopened to check the negative button, cancel. The two results differ only in their first
    // flag.
    login = openFingerprint(4, 40);
    login.getView().findViewById(R.id.button_fingerprint_negative).performClick();
    settle();
    assertTrue(!isOpen(FINGERPRINT_TAG));
    assertTrue(pageHeard(), pageHeard("onNativeResult([false,false,true,true])"));
  }
}
