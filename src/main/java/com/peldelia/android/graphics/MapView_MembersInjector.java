/*
 * Fills in a MapView's package-private mapInitializer when the core component injects it, as
 * MapView's constructor does. injectMembers first hands the view to the FrameLayout injector, then
 * stores a MapInitializer taken from the provider.
 */
package com.peldelia.android.graphics;

import android.widget.FrameLayout;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Runs the FrameLayout injector, then fills MapView's mapInitializer field from the provider.
 */
public final class MapView_MembersInjector implements MembersInjector<MapView> {

  private final MembersInjector<FrameLayout> supertypeInjector;
  private final Provider<MapInitializer> mapInitializerProvider;

  public MapView_MembersInjector(MembersInjector<FrameLayout> supertypeInjector,
      Provider<MapInitializer> mapInitializerProvider) {
    this.supertypeInjector = supertypeInjector;
    this.mapInitializerProvider = mapInitializerProvider;
  }

  @Override
  public void injectMembers(MapView instance) {
    // A null view fails here, before either injection step runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked on every injection, so each MapView is given whatever instance it
    // yields at that moment.
    instance.mapInitializer = mapInitializerProvider.get();
  }

  public static MembersInjector<MapView> create(MembersInjector<FrameLayout> supertypeInjector,
      Provider<MapInitializer> mapInitializerProvider) {
    return new MapView_MembersInjector(supertypeInjector, mapInitializerProvider);
  }
}
