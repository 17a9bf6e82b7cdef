/*
 * Sets a GPSListener's application field from the provider each time injectMembers runs.
 * GPSListener uses that field for its preferences, location manager and permission checks, so
 * injection must come before those calls.
 */
package ca.lantebex.way.whereareyou.Service;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GPSListener_MembersInjector implements MembersInjector<GPSListener> {
  private final Provider<Application> applicationProvider;

  public GPSListener_MembersInjector(Provider<Application> applicationProvider) {
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public void injectMembers(GPSListener instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // GPSListener extends Object directly, so no supertype injector runs and only this field is
    // set.
    instance.application = applicationProvider.get();
  }

  public static MembersInjector<GPSListener> create(Provider<Application> applicationProvider) {
    return new GPSListener_MembersInjector(applicationProvider);
  }
}
