/*
 * Fills WAYService's gpsListener and foregroundNotifier fields: the Service supertype injector
 * runs first on the same instance, then each provider is called once. WAYService.onCreate injects
 * before it publishes the running instance, so refreshState finds both fields set.
 */
package ca.lantebex.way.whereareyou.Service;

import android.app.Service;

import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WAYService_MembersInjector implements MembersInjector<WAYService> {
  private final MembersInjector<Service> supertypeInjector;
  private final Provider<GPSListener> gpsListenerProvider;
  private final Provider<ForegroundNotifier> foregroundNotifierProvider;

  public WAYService_MembersInjector(
      MembersInjector<Service> supertypeInjector,
      Provider<GPSListener> gpsListenerProvider,
      Provider<ForegroundNotifier> foregroundNotifierProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert gpsListenerProvider != null;
    this.gpsListenerProvider = gpsListenerProvider;
    assert foregroundNotifierProvider != null;
    this.foregroundNotifierProvider = foregroundNotifierProvider;
  }

  @Override
  public void injectMembers(WAYService instance) {
    // A null service fails before any supertype injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // This field must be set before refreshState runs, because refreshState calls startListening
    // or stopListening on it with no null check.
    instance.gpsListener = gpsListenerProvider.get();
    // refreshState shows the foreground notification through this field whenever any listener is
    // bound.
    instance.foregroundNotifier = foregroundNotifierProvider.get();
  }

  public static MembersInjector<WAYService> create(
      MembersInjector<Service> supertypeInjector,
      Provider<GPSListener> gpsListenerProvider,
      Provider<ForegroundNotifier> foregroundNotifierProvider) {
    return new WAYService_MembersInjector(supertypeInjector, gpsListenerProvider, foregroundNotifierProvider);
  }
}
