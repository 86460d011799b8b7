/*
 * Dagger module that provides the Application it is built with whenever the graph asks for a
 * Context, so injected code gets an app-wide context.
 */
package module;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application context to the graph.
 */
@Module
public class AppModule {

  private final Application application;

  public AppModule(Application application) {
    this.application = application;
  }

  @Provides
  Context provideContext() {
    return application;
  }
}
