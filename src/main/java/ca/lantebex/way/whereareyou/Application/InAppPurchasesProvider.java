/*
 * Adapts WayModule.provideInAppPurchases() to the Factory interface, so an injector can ask for
 * InAppPurchases through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import dagger.internal.Factory;

/**
 * Supplies InAppPurchases through provideInAppPurchases(), a new one per get(); null throws
 * NullPointerException.
 */
public final class InAppPurchasesProvider implements Factory<InAppPurchases> {  
  /**
   * The module each get() delegates to; the constructor's assert checks it only when assertions
   * are enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public InAppPurchasesProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public InAppPurchases get() {  
    InAppPurchases provided = wayModule.provideInAppPurchases();
    // Fails here instead of handing a null to the injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<InAppPurchases> create(WAYApplication.WayModule wayModule) {  
    return new InAppPurchasesProvider(wayModule);
  }
}
