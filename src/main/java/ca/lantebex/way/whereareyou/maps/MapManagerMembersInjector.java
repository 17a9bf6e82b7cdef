/*
 * Dagger passes MapManager instances to injectMembers, which forwards to injectFields; that method
 * rejects a null target with a NullPointerException before touching any field.
 */
package ca.lantebex.way.whereareyou.maps;

import android.app.Application;

import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills MapManager's application and locationProvider fields and its static remoteConfigManager field, each
 * from its own provider on every call.
 */
public final class MapManagerMembersInjector implements MembersInjector<MapManager> {
  private final Provider<Application> applicationProvider;
  private final Provider<GPSListener> gpsListenerProvider;
  private final Provider<RemoteConfigManager> remoteConfigManagerProvider;

  public MapManagerMembersInjector(
      Provider<Application> applicationProvider,
      Provider<GPSListener> gpsListenerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    // These asserts run only when Java assertions are enabled; without them a null provider is
    // stored and fails at the first injection.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert gpsListenerProvider != null;
    this.gpsListenerProvider = gpsListenerProvider;
    assert remoteConfigManagerProvider != null;
    this.remoteConfigManagerProvider = remoteConfigManagerProvider;
  }

  @Override
  public void injectMembers(MapManager instance) {
    injectFields(instance);
  }

  public void injectFields(MapManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = applicationProvider.get();
    instance.locationProvider = gpsListenerProvider.get();
    // remoteConfigManager is static, so each injection replaces the value seen by every MapManager instance.
    MapManager.remoteConfigManager = remoteConfigManagerProvider.get();
  }

  /**
   * Static factory that just wraps the constructor, so both paths give the same kind of injector.
   */
  public static MembersInjector<MapManager> create(
      Provider<Application> applicationProvider,
      Provider<GPSListener> gpsListenerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider) {
    return new MapManagerMembersInjector(applicationProvider, gpsListenerProvider, remoteConfigManagerProvider);
  }
}
