/*
 * Adapts WayModule.provideOfflineMapNotifier() to the Factory interface, so an injector can ask
 * for an OfflineMapNotifier through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;
import dagger.internal.Factory;

/**
 * Supplies OfflineMapNotifier through provideOfflineMapNotifier(), a new one per get(); null throws
 * NullPointerException.
 */
public final class OfflineMapNotifierProvider implements Factory<OfflineMapNotifier> {  
  /**
   * The module each get() delegates to; the constructor's assert checks it only when Java
   * assertions are enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public OfflineMapNotifierProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public OfflineMapNotifier get() {  
    OfflineMapNotifier provided = wayModule.provideOfflineMapNotifier();
    // Fails here so a null never reaches an injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<OfflineMapNotifier> create(WAYApplication.WayModule wayModule) {  
    return new OfflineMapNotifierProvider(wayModule);
  }
}
