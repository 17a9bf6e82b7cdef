package ca.lantebex.way.whereareyou.Application;

import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import dagger.internal.Factory;

/**
 * Supplies RemoteConfigManager through provideRemoteConfigManager(), a new one per get(); null throws
 * NullPointerException. The OfflineMapManager, MainActivity and MapManager injectors share it.
 */
public final class RemoteConfigManagerProvider implements Factory<RemoteConfigManager> {  
  private final WAYApplication.WayModule wayModule;

  public RemoteConfigManagerProvider(WAYApplication.WayModule wayModule) {  
    assert wayModule != null;
    this.wayModule = wayModule;
  }

  @Override
  public RemoteConfigManager get() {  
    RemoteConfigManager provided = wayModule.provideRemoteConfigManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RemoteConfigManager> create(WAYApplication.WayModule wayModule) {  
    return new RemoteConfigManagerProvider(wayModule);
  }
}
