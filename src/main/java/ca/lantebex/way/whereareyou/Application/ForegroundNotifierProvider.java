/*
 * Adapts WayModule.provideForegroundNotifier() to the Factory interface, so an injector can ask
 * for a ForegroundNotifier through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;
import dagger.internal.Factory;

/**
 * Supplies ForegroundNotifier through provideForegroundNotifier(), a new one per get(); null throws
 * NullPointerException. Only the WAYService injector uses it.
 */
public final class ForegroundNotifierProvider implements Factory<ForegroundNotifier> {  
  /**
   * Every get() delegates to this module; the constructor's assert checks it only when Java
   * assertions are enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public ForegroundNotifierProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public ForegroundNotifier get() {  
    ForegroundNotifier provided = wayModule.provideForegroundNotifier();
    // Stops a null from reaching an injected field, where it would fail later, away from its
    // cause.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ForegroundNotifier> create(WAYApplication.WayModule wayModule) {  
    return new ForegroundNotifierProvider(wayModule);
  }
}
