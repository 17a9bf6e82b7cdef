package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.Service.AuthManager;
import dagger.internal.Factory;

/**
 * Supplies AuthManager through provideAuthManager(), a new one per get(); null throws
 * NullPointerException. Only the PurchasedTilePacks injector uses it.
 */
public final class AuthManagerProvider implements Factory<AuthManager> {  
  private final WAYApplication.WayModule wayModule;

  public AuthManagerProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public AuthManager get() {  
    AuthManager provided = wayModule.provideAuthManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AuthManager> create(WAYApplication.WayModule wayModule) {  
    return new AuthManagerProvider(wayModule);
  }
}
