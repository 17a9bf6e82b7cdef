/*
 * Adapts WayModule.provideMessageCodec() to the Factory interface, so an injector can ask for a
 * MessageCodec through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.SMS.MessageCodec;
import dagger.internal.Factory;

/**
 * Supplies MessageCodec through provideMessageCodec(), a new one per get(); null throws
 * NullPointerException.
 */
public final class MessageCodecProvider implements Factory<MessageCodec> {  
  /**
   * The module each get() delegates to; the non-null assert runs only with assertions enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public MessageCodecProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public MessageCodec get() {  
    MessageCodec provided = wayModule.provideMessageCodec();
    // Fails at injection time rather than leaving a null field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MessageCodec> create(WAYApplication.WayModule wayModule) {  
    return new MessageCodecProvider(wayModule);
  }
}
