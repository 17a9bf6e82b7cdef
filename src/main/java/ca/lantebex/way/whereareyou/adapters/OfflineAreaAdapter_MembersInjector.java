/*
 * Fills the injected field of an OfflineAreaAdapter. injectMembers first passes the instance to
 * the supertype injector for ArrayAdapter members, then assigns manager from the provider.
 */
package ca.lantebex.way.whereareyou.adapters;

import android.widget.ArrayAdapter;

import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OfflineAreaAdapter_MembersInjector
    implements MembersInjector<OfflineAreaAdapter> {
  private final MembersInjector<ArrayAdapter<OfflineArea>> supertypeInjector;
  private final Provider<PurchasedTilePacks> managerProvider;

  public OfflineAreaAdapter_MembersInjector(
      MembersInjector<ArrayAdapter<OfflineArea>> supertypeInjector,
      Provider<PurchasedTilePacks> managerProvider) {
    // These checks run only when the JVM has assertions enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  @Override
  public void injectMembers(OfflineAreaAdapter instance) {
    // A null instance throws before either injector or provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Reads the provider on each call, so every injected adapter gets whatever the provider
    // supplies at that moment.
    instance.manager = managerProvider.get();
  }

  /**
   * Factory that builds the injector from its two dependencies.
   */
  public static MembersInjector<OfflineAreaAdapter> create(
      MembersInjector<ArrayAdapter<OfflineArea>> supertypeInjector,
      Provider<PurchasedTilePacks> managerProvider) {
    return new OfflineAreaAdapter_MembersInjector(supertypeInjector, managerProvider);
  }
}
