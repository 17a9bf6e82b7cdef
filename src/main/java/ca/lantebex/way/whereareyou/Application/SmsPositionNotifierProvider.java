/*
 * Adapts WayModule.provideSmsPositionNotifier() to the Factory interface, so an injector can ask
 * for a SmsPositionNotifier through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;
import dagger.internal.Factory;

/**
 * Supplies SmsPositionNotifier through provideSmsPositionNotifier(), a new one per get(); null throws
 * NullPointerException.
 */
public final class SmsPositionNotifierProvider implements Factory<SmsPositionNotifier> {  
  /**
   * The module each get() delegates to; the constructor's assert checks it only when Java
   * assertions are enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public SmsPositionNotifierProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public SmsPositionNotifier get() {  
    SmsPositionNotifier provided = wayModule.provideSmsPositionNotifier();
    // Fails at injection time so a null never reaches an injected field.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SmsPositionNotifier> create(WAYApplication.WayModule wayModule) {  
    return new SmsPositionNotifierProvider(wayModule);
  }
}
