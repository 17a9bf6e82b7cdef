/*
 * Dagger members injector that fills application, inAppPurchases and authService on a
 * PurchasedTilePacks by calling get on the matching provider each time injectMembers runs.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;

import ca.lantebex.way.whereareyou.Service.AuthManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PurchasedTilePacksMembersInjector implements MembersInjector<PurchasedTilePacks> {
  private final Provider<Application> appProvider;
  private final Provider<InAppPurchases> inAppPurchasesProvider;
  private final Provider<AuthManager> authProvider;
  
  public PurchasedTilePacksMembersInjector(
      Provider<Application> appProvider, Provider<InAppPurchases> inAppPurchasesProvider, Provider<AuthManager> authProvider) {
    // These checks run only when assertions are enabled; otherwise null providers are accepted
    // here.
    assert appProvider != null;
    this.appProvider = appProvider;
    assert inAppPurchasesProvider != null;
    this.inAppPurchasesProvider = inAppPurchasesProvider;
    assert authProvider != null;
    this.authProvider = authProvider;
  }

  @Override
  public void injectMembers(PurchasedTilePacks instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = appProvider.get();
    instance.inAppPurchases = inAppPurchasesProvider.get();
    instance.authService = authProvider.get();
  }

  /**
   * Static factory equivalent to the constructor.
   */
  public static MembersInjector<PurchasedTilePacks> create(
      Provider<Application> appProvider, Provider<InAppPurchases> inAppPurchasesProvider, Provider<AuthManager> authProvider) {    
    return new PurchasedTilePacksMembersInjector(appProvider, inAppPurchasesProvider, authProvider);
  }
}
