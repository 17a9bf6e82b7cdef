/*
 * Builds the app's object graph by hand in the shape Dagger 2 generates. The Builder collects the
 * two modules, and initialize() wraps each module factory in a ScopedProvider. It then builds one
 * members injector per injectable class from those providers, and each inject(...) call hands its
 * target to the matching injector. A ScopedProvider creates its object on the first get() and
 * returns that same object afterwards. So one component shares a single instance of each provided
 * type across every class it injects, while inject itself can be called on any number of targets.
 */
package ca.lantebex.way.whereareyou.Application;

import android.app.Application;

import javax.inject.Provider;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.Activities.OfflineAreasMembersInjector;
import ca.lantebex.way.whereareyou.Activities.SettingsFragment;
import ca.lantebex.way.whereareyou.Activities.SettingsFragmentMembersInjector;
import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.MainActivity_MembersInjector;
import ca.lantebex.way.whereareyou.SMS.MessageCodec;
import ca.lantebex.way.whereareyou.SMS.MessageCodecMembersInjector;
import ca.lantebex.way.whereareyou.SMS.SmsReceiver;
import ca.lantebex.way.whereareyou.SMS.SmsReceiverMembersInjector;
import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.SMS.SmsSenderMembersInjector;
import ca.lantebex.way.whereareyou.Service.AuthManager;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.GPSListener_MembersInjector;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.Service.WAYService_MembersInjector;
import ca.lantebex.way.whereareyou.adapters.OfflineAreaAdapter;
import ca.lantebex.way.whereareyou.adapters.OfflineAreaAdapter_MembersInjector;
import ca.lantebex.way.whereareyou.maps.MapManager;
import ca.lantebex.way.whereareyou.maps.MapManagerMembersInjector;
import ca.lantebex.way.whereareyou.maps.TileHttpHandler;
import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;
import ca.lantebex.way.whereareyou.notification.ForegroundNotifierInjector;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifierInjector;
import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;
import ca.lantebex.way.whereareyou.notification.SmsPositionNotifierInjector;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchasesInjector;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.MapDownloaderMembersInjector;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManagerMembersInjector;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacksMembersInjector;
import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

public final class DaggerAppComponent implements WAYApplication.BaseComponent {
  /**
   * Each field is assigned once in initialize() and only read afterwards. The Provider fields hold
   * ScopedProvider wrappers; the MembersInjector fields hold the per-class injectors built from
   * them.
   */
  private Provider<Application> applicationProvider;
  private MembersInjector<SettingsFragment> settingsFragmentMembersInjector;
  private MembersInjector<InAppPurchases> inAppPurchasesMembersInjector;
  private MembersInjector<MessageCodec> messageCodecMembersInjector;
  private MembersInjector<SmsSender> smsSenderMembersInjector;
  private Provider<RemoteConfigManager> remoteConfigManagerProvider;
  private Provider<InAppPurchases> inAppPurchasesProvider;
  private MembersInjector<OfflineArea.MapDownloader> mapDownloaderMembersInjector;
  private MembersInjector<SmsReceiver> smsReceiverMembersInjector;
  private MembersInjector<OfflineAreas> offlineAreasMembersInjector;
  private MembersInjector<GPSListener> gpsListenerMembersInjector;
  private Provider<OfflineMapNotifier> offlineMapNotifierProvider;
  private MembersInjector<OfflineMapNotifier> offlineMapNotifierMembersInjector;
  private Provider<AuthManager> authManagerProvider;
  private MembersInjector<ForegroundNotifier> foregroundNotifierMembersInjector;
  private MembersInjector<OfflineAreaAdapter> offlineAreaAdapterMembersInjector;
  private Provider<PurchasedTilePacks> purchasedTilePacksProvider;
  private MembersInjector<MapManager> mapManagerMembersInjector;
  private MembersInjector<SmsPositionNotifier> smsPositionNotifierMembersInjector;
  private MembersInjector<PurchasedTilePacks> purchasedTilePacksMembersInjector;
  private Provider<MessageCodec> messageCodecProvider;
  private Provider<SmsSender> smsSenderProvider;
  private Provider<GPSListener> gpsListenerProvider;
  private MembersInjector<OfflineMapManager> offlineMapManagerMembersInjector;
  private MembersInjector<WAYService> wayServiceMembersInjector;
  private Provider<SmsPositionNotifier> smsPositionNotifierProvider;
  private MembersInjector<MainActivity> mainActivityMembersInjector;
  private Provider<ForegroundNotifier> foregroundNotifierProvider;

  /**
   * Private, so the only way in is Builder.build(), which has already checked that both modules
   * are set; initialize() reads them straight from the builder.
   */
  private DaggerAppComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  /**
   * The returned builder is empty; setAppModule and setWayModule must both be called before
   * build(), or build() throws IllegalStateException.
   */
  public static Builder builder() {  
    return new Builder();
  }

  // Module providers are wrapped in scoped providers so each dependency is created once per component.
  private void initialize(final Builder builder) {  
    // Must run first, because most injectors below take applicationProvider. Java passes a field's
    // current value, so any provider assigned below its first use would be handed to that injector
    // as null rather than as a provider. Every line in this method keeps that order.
    this.applicationProvider = ScopedProvider.create(ApplicationProvider.create(builder.appModule));
    // Needs only the Application; it is separate from inAppPurchasesProvider below, which supplies
    // the shared InAppPurchases object.
    this.inAppPurchasesMembersInjector = InAppPurchasesInjector.create(applicationProvider);
    // inAppPurchasesProvider must stay above the PurchasedTilePacks, OfflineAreas and
    // OfflineMapManager injectors.
    this.inAppPurchasesProvider = ScopedProvider.create(InAppPurchasesProvider.create(builder.wayModule));
    this.authManagerProvider = ScopedProvider.create(AuthManagerProvider.create(builder.wayModule));
    // Takes three providers, so applicationProvider, inAppPurchasesProvider and
    // authManagerProvider must all be assigned above this line.
    this.purchasedTilePacksMembersInjector = PurchasedTilePacksMembersInjector.create(applicationProvider, inAppPurchasesProvider, authManagerProvider);
    // Holds the one PurchasedTilePacks made through providePurchasedTilePacks(). The map downloader,
    // OfflineAreas, MainActivity and the adapter all share it.
    this.purchasedTilePacksProvider = ScopedProvider.create(PurchasedTilePacksProvider.create(builder.wayModule));
    this.mapDownloaderMembersInjector = MapDownloaderMembersInjector.create(purchasedTilePacksProvider);
    // MembersInjectors.noOp() is the first argument here and also for MainActivity, the adapter,
    // WAYService, SmsReceiver and SettingsFragment; it is an injector that does nothing.
    this.offlineAreasMembersInjector = OfflineAreasMembersInjector.create(MembersInjectors.noOp(), inAppPurchasesProvider, purchasedTilePacksProvider);
    this.remoteConfigManagerProvider = ScopedProvider.create(RemoteConfigManagerProvider.create(builder.wayModule));
    this.offlineMapNotifierProvider = ScopedProvider.create(OfflineMapNotifierProvider.create(builder.wayModule));
    // Reads four providers; remoteConfigManagerProvider and offlineMapNotifierProvider are
    // assigned on the two lines just above for that reason.
    this.offlineMapManagerMembersInjector = OfflineMapManagerMembersInjector.create(applicationProvider, inAppPurchasesProvider, remoteConfigManagerProvider, offlineMapNotifierProvider);
    // This one cached GPSListener reaches the MainActivity, WAYService, MapManager, SmsSender and
    // MessageCodec injectors.
    this.gpsListenerProvider = ScopedProvider.create(GPSListenerProvider.create(builder.wayModule));
    this.smsSenderProvider = ScopedProvider.create(SmsSenderProvider.create(builder.wayModule));
    // MainActivity takes the most providers: purchased packs, remote config, GPS and SMS sending.
    // All four must exist before this line; for example, moving the smsSenderProvider assignment
    // below it would give this injector null in place of that provider.
    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(MembersInjectors.noOp(), purchasedTilePacksProvider, remoteConfigManagerProvider, gpsListenerProvider, smsSenderProvider);
    this.offlineAreaAdapterMembersInjector = OfflineAreaAdapter_MembersInjector.create(MembersInjectors.noOp(), purchasedTilePacksProvider);
    this.foregroundNotifierProvider = ScopedProvider.create(ForegroundNotifierProvider.create(builder.wayModule));
    // foregroundNotifierProvider is assigned on the line above, just in time for this injector.
    this.wayServiceMembersInjector = WAYService_MembersInjector.create(MembersInjectors.noOp(), gpsListenerProvider, foregroundNotifierProvider);
    this.gpsListenerMembersInjector = GPSListener_MembersInjector.create(applicationProvider);
    this.mapManagerMembersInjector = MapManagerMembersInjector.create(applicationProvider, gpsListenerProvider, remoteConfigManagerProvider);
    // Must come before the SmsSender injector on the next line and the SmsReceiver injector below,
    // which both read it.
    this.messageCodecProvider = ScopedProvider.create(MessageCodecProvider.create(builder.wayModule));
    this.smsSenderMembersInjector = SmsSenderMembersInjector.create(applicationProvider, gpsListenerProvider, messageCodecProvider);
    // Holds the SmsPositionNotifier from SmsPositionNotifierProvider; only the SmsReceiver injector uses it.
    this.smsPositionNotifierProvider = ScopedProvider.create(SmsPositionNotifierProvider.create(builder.wayModule));
    this.smsReceiverMembersInjector = SmsReceiverMembersInjector.create(MembersInjectors.noOp(), smsSenderProvider, messageCodecProvider, smsPositionNotifierProvider);
    this.messageCodecMembersInjector = MessageCodecMembersInjector.create(gpsListenerProvider);
    // The foreground notifier gets the same cached SmsSender as MainActivity and SmsReceiver.
    this.foregroundNotifierMembersInjector = ForegroundNotifierInjector.create(applicationProvider, smsSenderProvider);
    this.offlineMapNotifierMembersInjector = OfflineMapNotifierInjector.create(applicationProvider);
    this.smsPositionNotifierMembersInjector = SmsPositionNotifierInjector.create(applicationProvider);
    // SettingsFragment, like the two notifier injectors above, needs only the Application.
    this.settingsFragmentMembersInjector = SettingsFragmentMembersInjector.create(MembersInjectors.noOp(), applicationProvider);
  }

  /**
   * Each inject overload forwards to the injector built for that exact type. Java picks the
   * overload by the argument's static type, so an object passed through a parent-typed reference
   * gets the parent's injector.
   */
  @Override
  public void inject(InAppPurchases inAppPurchases) {
    inAppPurchasesMembersInjector.injectMembers(inAppPurchases);
  }

  @Override
  public void inject(PurchasedTilePacks purchasedTilePacks) {
    purchasedTilePacksMembersInjector.injectMembers(purchasedTilePacks);
  }

  @Override
  public void inject(OfflineArea.MapDownloader mapDownloader) {
    mapDownloaderMembersInjector.injectMembers(mapDownloader);
  }

  @Override
  public void inject(OfflineAreas offlineAreas) {
    offlineAreasMembersInjector.injectMembers(offlineAreas);
  }

  @Override
  public void inject(OfflineMapManager offlineMapManager) {
    offlineMapManagerMembersInjector.injectMembers(offlineMapManager);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    mainActivityMembersInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(OfflineAreaAdapter offlineAreaAdapter) {
    offlineAreaAdapterMembersInjector.injectMembers(offlineAreaAdapter);
  }

  @Override
  public void inject(WAYService wayService) {
    wayServiceMembersInjector.injectMembers(wayService);
  }

  @Override
  public void inject(GPSListener gpsListener) {
    gpsListenerMembersInjector.injectMembers(gpsListener);
  }

  @Override
  public void inject(MapManager mapManager) {
    mapManagerMembersInjector.injectMembers(mapManager);
  }

  @Override
  public void inject(SmsSender smsSender) {
    smsSenderMembersInjector.injectMembers(smsSender);
  }

  @Override
  public void inject(SmsReceiver smsReceiver) {
    smsReceiverMembersInjector.injectMembers(smsReceiver);
  }

  @Override
  public void inject(MessageCodec messageCodec) {
    messageCodecMembersInjector.injectMembers(messageCodec);
  }

  @Override
  public void inject(ForegroundNotifier foregroundNotifier) {
    foregroundNotifierMembersInjector.injectMembers(foregroundNotifier);
  }

  @Override
  public void inject(OfflineMapNotifier offlineMapNotifier) {
    offlineMapNotifierMembersInjector.injectMembers(offlineMapNotifier);
  }

  @Override
  public void inject(SmsPositionNotifier smsPositionNotifier) {
    smsPositionNotifierMembersInjector.injectMembers(smsPositionNotifier);
  }

  @Override
  public void inject(TileHttpHandler tileHttpHandler) {
    // TileHttpHandler has no injector field; the library's no-op injector is used, so this call
    // leaves the object unchanged.
    MembersInjectors.<TileHttpHandler>noOp().injectMembers(tileHttpHandler);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    settingsFragmentMembersInjector.injectMembers(settingsFragment);
  }

  /**
   * Each setter rejects null at once and returns the builder for chaining; build() refuses to run
   * until both modules are set.
   */
  public static final class Builder {
    private WAYApplication.AppModule appModule;
    private WAYApplication.WayModule wayModule;
    
    private Builder() {
    }
    
    public WAYApplication.BaseComponent build() {
      // wayModule is checked before appModule, so with neither set the exception names the way
      // module.
      if (wayModule == null) {
        throw new IllegalStateException("wAYModule must be set");
      }
      if (appModule == null) {
        throw new IllegalStateException("appModule must be set");
      }
      // Each build() makes new ScopedProviders, so provided objects are shared within one
      // component but not across components. The exception is the Application, because
      // getApplication() returns the same object each time.
      return new DaggerAppComponent(this);
    }
    
    public Builder setAppModule(WAYApplication.AppModule appModule) {
      if (appModule == null) {
        throw new NullPointerException("appModule");
      }
      this.appModule = appModule;
      return this;
    }
    
    public Builder setWayModule(WAYApplication.WayModule wayModule) {
      if (wayModule == null) {
        throw new NullPointerException("wAYModule");
      }
      this.wayModule = wayModule;
      return this;
    }
  }
}
