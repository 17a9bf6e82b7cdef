package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.SMS.MessageCodec;
import dagger.internal.Factory;

/**
 * Supplies MessageCodec through provideSms(), a new one per get(); null throws
 * NullPointerException. Kept as smsProvider.
 */
public final class SmsProvider implements Factory<MessageCodec> {  
  private final WAYApplication.WayModule wayModule;

  public SmsProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public MessageCodec get() {  
    MessageCodec provided = wayModule.provideSms();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MessageCodec> create(WAYApplication.WayModule wayModule) {  
    return new SmsProvider(wayModule);
  }
}
