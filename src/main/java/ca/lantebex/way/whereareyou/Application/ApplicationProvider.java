/*
 * Adapts AppModule to a Dagger Factory: each get() returns getApplication()'s result or throws
 * NullPointerException when it is null. DaggerAppComponent wraps this in a ScopedProvider, so
 * getApplication() is read once per component.
 */
package ca.lantebex.way.whereareyou.Application;

import android.app.Application;

import dagger.internal.Factory;

public final class ApplicationProvider implements Factory<Application> {  
  private final WAYApplication.AppModule appModule;

  public ApplicationProvider(WAYApplication.AppModule appModule) {  
    assert appModule != null;
    this.appModule = appModule;
  }

  @Override
  public Application get() {  
    Application provided = appModule.getApplication();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Application> create(WAYApplication.AppModule appModule) {  
    return new ApplicationProvider(appModule);
  }
}
