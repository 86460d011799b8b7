/*
 * Declares a Dagger subcomponent, built with ActivityModule, whose method injects MainActivity.
 */
package component;

import com.dalribex.ui.MainActivity;

import dagger.Subcomponent;

import module.ActivityModule;

/**
 * The graph of one activity.
 */
@Subcomponent(modules = ActivityModule.class)
public interface ActivityComponent {

  void inject(MainActivity activity);
}
