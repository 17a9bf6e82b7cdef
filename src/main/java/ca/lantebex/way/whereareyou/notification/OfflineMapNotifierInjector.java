/*
 * Fills OfflineMapNotifier's single @Inject field, application, from the provider passed at
 * construction. The provider is asked again on each injectMembers call.
 */
package ca.lantebex.way.whereareyou.notification;

import android.app.Application;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class OfflineMapNotifierInjector implements MembersInjector<OfflineMapNotifier> {
  private final Provider<Application> applicationProvider;

  public OfflineMapNotifierInjector(Provider<Application> applicationProvider) {
    // Only checked when the JVM has assertions enabled; otherwise a null provider fails at the
    // first injectMembers call.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public void injectMembers(OfflineMapNotifier instance) {
    // A null target is rejected before the provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = applicationProvider.get();
  }

  public static MembersInjector<OfflineMapNotifier> create(Provider<Application> applicationProvider) {
    return new OfflineMapNotifierInjector(applicationProvider);
  }
}
