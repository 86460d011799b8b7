/*
 * Declares the singleton Dagger graph built from AppModule; it hands out stored settings and opens
 * activity and fragment subcomponents.
 */
package component;

import com.dalribex.common.preferences.PushPreferences;

import core.LoginSessionHelper;

import di.FragmentComponent;

import javax.inject.Singleton;

import dagger.Component;

import module.ActivityModule;
import module.AppModule;

/**
 * The application's dependency graph.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

  LoginSessionHelper getSettingsManager();

  LoginSessionHelper getLoginSessionHelper();

  PushPreferences getPushPreferences();

  ActivityComponent activityComponent(ActivityModule module);

  FragmentComponent fragmentComponent();
}
