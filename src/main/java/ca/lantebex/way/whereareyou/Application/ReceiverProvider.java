package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;
import dagger.internal.Factory;

/**
 * Supplies SmsPositionNotifier through provideDataSource(), a new one per get(); null throws
 * NullPointerException. Kept as dataSourceProvider.
 */
public final class ReceiverProvider implements Factory<SmsPositionNotifier> {  
  private final WAYApplication.WayModule wayModule;

  public ReceiverProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public SmsPositionNotifier get() {  
    SmsPositionNotifier provided = wayModule.provideDataSource();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SmsPositionNotifier> create(WAYApplication.WayModule wayModule) {  
    return new ReceiverProvider(wayModule);
  }
}
