/*
 * Adapts WayModule.providePurchasedTilePacks() to the Factory interface, so an injector can ask
 * for PurchasedTilePacks through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;
import dagger.internal.Factory;

/**
 * Supplies PurchasedTilePacks through providePurchasedTilePacks(), a new one per get(); null throws
 * NullPointerException.
 */
public final class PurchasedTilePacksProvider implements Factory<PurchasedTilePacks> {  
  /**
   * The module each get() delegates to; the constructor's assert checks it only when Java
   * assertions are enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public PurchasedTilePacksProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public PurchasedTilePacks get() {  
    PurchasedTilePacks provided = wayModule.providePurchasedTilePacks();
    // Fails here so a null never reaches an injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PurchasedTilePacks> create(WAYApplication.WayModule wayModule) {  
    return new PurchasedTilePacksProvider(wayModule);
  }
}
