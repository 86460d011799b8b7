/*
 * Concrete entry activity built on the wrapper host. It adds an injected analytics tracker, starts
 * the update check and an analytics session on creation, and reports a screen view on every start.
 */
package com.dalribex.ui;

import android.os.Bundle;

import com.dalribex.wrapper.WrapperActivity;

import component.ActivityComponent;

import core.AnalyticsTracker;

import javax.inject.Inject;

import settings.FingerprintSettings;

public final class MainActivity extends WrapperActivity {

  @Inject AnalyticsTracker controller;

  @Override
  protected void inject(ActivityComponent component) {
    component.inject(this);
  }

  public AnalyticsTracker getController() {
    return controller;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs after super.onCreate, whose setContentView creates the container that the hidden
    // wrapper fragment is added to.
    setupWrapperFragment();
    checkUpdateIfReady();
    controller.initialize();
    controller.startSession();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A null customer id is passed on as the text "null", because String.valueOf turns a null
    // object into that string.
    controller.trackScreen(MainActivity.class.getSimpleName(), String.valueOf(FingerprintSettings.getCustomerId()));
  }
}
