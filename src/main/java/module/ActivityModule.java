/*
 * Dagger module that keeps the BaseActivity it is built with and provides it wherever the graph
 * asks for a plain Activity.
 */
package module;

import android.app.Activity;

import com.dalribex.ui.base.BaseActivity;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the activity to the activity's graph.
 */
@Module
public class ActivityModule {

  private final BaseActivity activity;

  public ActivityModule(BaseActivity activity) {
    this.activity = activity;
  }

  @Provides
  Activity provideActivity() {
    return activity;
  }
}
