package com.dalribex;

import component.AppComponent;

/**
 * An application that holds the app's dependency graph.
 */
public interface AppContainer {

  /**
   * Returns the application's dependency graph, from which components are obtained.
   */
  AppComponent getAppComponent();
}
