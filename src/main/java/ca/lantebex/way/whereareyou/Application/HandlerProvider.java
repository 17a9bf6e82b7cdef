package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;
import dagger.internal.Factory;

/**
 * Supplies OfflineMapNotifier through provideDataHandler(), a new one per get(); null throws
 * NullPointerException. The component keeps it as handlerProvider.
 */
public final class HandlerProvider implements Factory<OfflineMapNotifier> {  
  private final WAYApplication.WayModule wayModule;

  public HandlerProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public OfflineMapNotifier get() {  
    OfflineMapNotifier provided = wayModule.provideDataHandler();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<OfflineMapNotifier> create(WAYApplication.WayModule wayModule) {  
    return new HandlerProvider(wayModule);
  }
}
