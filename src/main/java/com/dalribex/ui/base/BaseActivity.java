/*
 * Base for the app's activities. It injects dependencies and applies the session locale while the
 * base context is attached, and binds views after setContentView. It also keeps resumed and
 * state-saved flags that subclasses check before running fragment transactions. The connectivity
 * listener is dropped on pause and registered again on the next resume, and lost or restored
 * connections show or hide the snackbar on the UI thread.
 */
package com.dalribex.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.betfair.sportsbook.R;
import com.dalribex.BetfairWrapper;
import com.dalribex.ui.common.widget.CustomSnackbar;

import component.ActivityComponent;

import core.LoginSessionHelper;

import javax.inject.Inject;

import module.ActivityModule;

import network.NetworkUtils;

import util.LocaleUtils;

public abstract class BaseActivity extends AppCompatActivity implements NetworkUtils.ConnectivityListener {

  @BindView(R.id.custom_snackbar_internet_connection) protected CustomSnackbar mSnackbar;

  @Inject LoginSessionHelper userSession;

  private boolean resumed;
  private boolean stateSaved;
  /**
   * Starts true so that the first onResume registers the connectivity listener; onPause sets it
   * again whenever it unregisters.
   */
  private boolean needsRegistration = true;

  private void showSnackbar() {
    mSnackbar.showConnectionLost();
  }

  private void hideSnackbar() {
    mSnackbar.showEstablishedThenHide();
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Injection runs before super.attachBaseContext because the injected session supplies the
    // locale used to wrap the context. The cast throws unless the application context is this
    // app's Application class.
    BetfairWrapper app = (BetfairWrapper) base.getApplicationContext();
    ActivityModule module = new ActivityModule(this);
    inject(app.appComponent().activityComponent(module));
    super.attachBaseContext(LocaleUtils.wrapContext(base, LocaleUtils.toLocale(userSession.getLocale())));
  }

  @Override
  public void onConnectionRestored() {
    if (mSnackbar.getVisibility() == View.VISIBLE) {
      // The snackbar is hidden only when it is showing. The call goes through runOnUiThread so the
      // view is touched on the UI thread whichever thread reports the change.
      runOnUiThread(this::hideSnackbar);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
    if (NetworkUtils.isRegistered()) {
      NetworkUtils.unregister();
      needsRegistration = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    stateSaved = false;
    resumed = true;
    if (needsRegistration) {
      NetworkUtils.register(this, this);
      NetworkUtils.checkNow();
      needsRegistration = false;
    }
    // Checked on every resume, not only after registering, so an offline state shows the snackbar
    // again.
    if (!NetworkUtils.isConnected()) {
      onConnectionLost();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stays true until the next onResume; fragment commits made while it is set throw
    // IllegalStateException.
    stateSaved = true;
    super.onSaveInstanceState(outState);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Binding after the layout is set fills mSnackbar, so subclasses must call this overload
    // before anything uses the snackbar.
    ButterKnife.bind(this);
  }

  @Override
  public void onConnectionLost() {
    runOnUiThread(this::showSnackbar);
  }

  public LoginSessionHelper getUserSession() {
    return userSession;
  }

  public boolean isActivityResumed() {
    return resumed;
  }

  public boolean isStateSaved() {
    return stateSaved;
  }

  protected abstract void inject(ActivityComponent component);
}
