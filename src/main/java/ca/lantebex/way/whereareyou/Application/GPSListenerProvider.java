/*
 * Adapts WayModule.provideGPSListener() to the Factory interface, so an injector can ask for a
 * GPSListener through get().
 */
package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.Service.GPSListener;
import dagger.internal.Factory;

/**
 * Supplies GPSListener through provideGPSListener(), a new one per get(); null throws
 * NullPointerException.
 */
public final class GPSListenerProvider implements Factory<GPSListener> {  
  /**
   * The module each get() delegates to; its non-null assert runs only with assertions enabled.
   */
  private final WAYApplication.WayModule wayModule;

  public GPSListenerProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public GPSListener get() {  
    GPSListener provided = wayModule.provideGPSListener();
    // Fails at injection time instead of leaving a null field behind.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GPSListener> create(WAYApplication.WayModule wayModule) {  
    return new GPSListenerProvider(wayModule);
  }
}
