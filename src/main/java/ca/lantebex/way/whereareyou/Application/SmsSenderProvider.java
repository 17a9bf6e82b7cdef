/*
 * DaggerAppComponent wraps this factory in a ScopedProvider. So the SmsSender that
 * provideSmsSender() builds on the first get() is the one that MainActivity, SmsReceiver and
 * ForegroundNotifier all receive from their injectors.
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.SMS.SmsSender;
import dagger.internal.Factory;

/**
 * Supplies SmsSender through provideSmsSender(), a new one per get(); null throws
 * NullPointerException.
 */
public final class SmsSenderProvider implements Factory<SmsSender> {  
  private final WAYApplication.WayModule wayModule;

  public SmsSenderProvider(WAYApplication.WayModule wayModule) {  
    // The assert runs only when assertions are enabled; otherwise a null module shows up as a
    // NullPointerException on the first get().
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public SmsSender get() {  
    SmsSender provided = wayModule.provideSmsSender();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SmsSender> create(WAYApplication.WayModule wayModule) {  
    return new SmsSenderProvider(wayModule);
  }
}
