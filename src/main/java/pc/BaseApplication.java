/*
 * Builds the Dagger application graph once in onCreate, right after UAirship.takeOff. Three
 * getters each return that same component, which stays null until onCreate has run.
 */
package pc;

import android.app.Application;

import com.dalribex.AppContainer;
import com.urbanairship.UAirship;

import component.AppComponent;
import component.DaggerAppComponent;

import module.AppModule;

/**
 * The application base: builds the dependency graph when the app starts.
 */
public abstract class BaseApplication extends Application implements AppContainer {

  private AppComponent component;

  @Override
  public void onCreate() {
    super.onCreate();
    UAirship.takeOff(this);
    component = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
  }

  public AppComponent appComponent() {
    return component;
  }

  @Override
  public AppComponent getAppComponent() {
    return component;
  }

  public AppComponent getComponent() {
    return component;
  }
}
