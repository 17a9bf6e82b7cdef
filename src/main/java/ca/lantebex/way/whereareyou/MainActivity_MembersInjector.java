/*
 * Fills a MainActivity's four injected fields. The AppCompatActivity injector runs first on the
 * same instance, then each field is set from its own Provider, with one get() call per field.
 * injectMembers only assigns fields, so it must run before MainActivity reads them, and running it
 * again replaces each field with what the providers return at that time.
 */
package ca.lantebex.way.whereareyou;

import android.support.v7.app.AppCompatActivity;

import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<PurchasedTilePacks> tilePackManagerProvider;
  private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
  private final Provider<GPSListener> locationServiceProvider;
  private final Provider<SmsSender> smsSenderProvider;

  public MainActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<PurchasedTilePacks> tilePackManagerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider,
      Provider<GPSListener> locationServiceProvider,
      Provider<SmsSender> smsSenderProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null provider shows up
    // as a NullPointerException at the first injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert tilePackManagerProvider != null;
    this.tilePackManagerProvider = tilePackManagerProvider;
    assert remoteConfigManagerProvider != null;
    this.remoteConfigManagerProvider = remoteConfigManagerProvider;
    assert locationServiceProvider != null;
    this.locationServiceProvider = locationServiceProvider;
    assert smsSenderProvider != null;
    this.smsSenderProvider = smsSenderProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A null activity is rejected before the supertype injector sees it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are filled before the subclass fields.
    supertypeInjector.injectMembers(instance);
    // Field names differ from their types: tilePackManager receives PurchasedTilePacks and
    // locationService receives GPSListener. The fields must be non-private for these direct
    // assignments.
    instance.tilePackManager = tilePackManagerProvider.get();
    instance.remoteConfigManager = remoteConfigManagerProvider.get();
    instance.locationService = locationServiceProvider.get();
    instance.smsSender = smsSenderProvider.get();
  }

  public static MembersInjector<MainActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<PurchasedTilePacks> tilePackManagerProvider,
      Provider<RemoteConfigManager> remoteConfigManagerProvider,
      Provider<GPSListener> locationServiceProvider,
      Provider<SmsSender> smsSenderProvider) {
    return new MainActivity_MembersInjector(
        supertypeInjector, tilePackManagerProvider, remoteConfigManagerProvider, locationServiceProvider, smsSenderProvider);
  }
}
