package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;
import dagger.internal.Factory;

/**
 * Supplies PurchasedTilePacks through provideTaskTrigger(), a new one per get(); null throws
 * NullPointerException. Kept as taskTriggerProvider.
 */
public final class ClientProvider implements Factory<PurchasedTilePacks> {  
  private final WAYApplication.WayModule wayModule;

  public ClientProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public PurchasedTilePacks get() {  
    PurchasedTilePacks provided = wayModule.provideTaskTrigger();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PurchasedTilePacks> create(WAYApplication.WayModule wayModule) {  
    return new ClientProvider(wayModule);
  }
}
