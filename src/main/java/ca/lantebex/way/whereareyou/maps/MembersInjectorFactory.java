package ca.lantebex.way.whereareyou.maps;

import android.app.Application;

import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills MapManager's application and locationProvider fields and its static settings field, each
 * from its own provider on every call.
 */
public final class MembersInjectorFactory implements MembersInjector<MapManager> {
  private final Provider<Application> applicationProvider;
  private final Provider<GPSListener> preferenceStoreProvider;
  private final Provider<RemoteConfigManager> locationProvider;

  public MembersInjectorFactory(
      Provider<Application> applicationProvider,
      Provider<GPSListener> preferenceStoreProvider,
      Provider<RemoteConfigManager> locationProvider) {
    // These asserts only run with assertions enabled; otherwise a null provider is stored and
    // fails later, at get() during injection.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert preferenceStoreProvider != null;
    this.preferenceStoreProvider = preferenceStoreProvider;
    assert locationProvider != null;
    this.locationProvider = locationProvider;
  }

  @Override
  public void injectMembers(MapManager instance) {
    injectFields((MapManager) instance);

  }

  public void injectFields(MapManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = applicationProvider.get();
    instance.locationProvider = preferenceStoreProvider.get();
    // settings is static, so each injection replaces the value seen by every MapManager instance.
    MapManager.settings = locationProvider.get();
  }

  public static MembersInjector<MapManager> create(
      Provider<Application> applicationProvider,
      Provider<GPSListener> preferenceStoreProvider,
      Provider<RemoteConfigManager> locationProvider) {
    return new MembersInjectorFactory(applicationProvider, preferenceStoreProvider, locationProvider);
  }
}
