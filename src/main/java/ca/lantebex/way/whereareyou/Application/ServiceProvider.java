package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.Service.GPSListener;
import dagger.internal.Factory;

/**
 * Supplies GPSListener through provideService(), a new one per get(); null throws
 * NullPointerException. Kept as serviceProvider.
 */
public final class ServiceProvider implements Factory<GPSListener> {  
  private final WAYApplication.WayModule wayModule;

  public ServiceProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public GPSListener get() {  
    GPSListener provided = wayModule.provideService();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<GPSListener> create(WAYApplication.WayModule wayModule) {  
    return new ServiceProvider(wayModule);
  }
}
