/*
 * Fills the session field of an OfflineArea.MapDownloader from a PurchasedTilePacks provider.
 * create wraps the provider in a new injector, and injectMembers throws NullPointerException for a
 * null target.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Provides static methods for injecting members of
 * {@code OfflineArea.MapDownloader}.
 */
public final class MapDownloaderMembersInjector implements MembersInjector<OfflineArea.MapDownloader> {
  private final Provider<PurchasedTilePacks> provider;

  public MapDownloaderMembersInjector(Provider<PurchasedTilePacks> provider) {
    assert provider != null;
    this.provider = provider;
  }

  @Override
  public void injectMembers(OfflineArea.MapDownloader instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every call, so whether downloaders share one
    // PurchasedTilePacks depends on how it is bound.
    instance.session = provider.get();
  }

  public static MembersInjector<OfflineArea.MapDownloader> create(
      Provider<PurchasedTilePacks> provider) {
    return new MapDownloaderMembersInjector(provider);
  }
}
