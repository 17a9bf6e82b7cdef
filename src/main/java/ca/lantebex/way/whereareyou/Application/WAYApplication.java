/*
 * Builds one DaggerAppComponent while the Application object itself is being constructed and
 * exposes it statically, so other classes can reach the graph through getComponent(). AppModule
 * carries this Application into the graph. WayModule's methods construct the objects that the
 * component then caches per type. AppComponent lists the 18 classes that can be injected, and
 * BaseComponent is the protected subtype that the builder returns.
 */
package ca.lantebex.way.whereareyou.Application;

import android.app.Application;

import ca.lantebex.way.whereareyou.Activities.OfflineAreas;
import ca.lantebex.way.whereareyou.Activities.SettingsFragment;
import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.SMS.MessageCodec;
import ca.lantebex.way.whereareyou.SMS.SmsReceiver;
import ca.lantebex.way.whereareyou.SMS.SmsSender;
import ca.lantebex.way.whereareyou.Service.AuthManager;
import ca.lantebex.way.whereareyou.Service.GPSListener;
import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.Service.WAYService;
import ca.lantebex.way.whereareyou.adapters.OfflineAreaAdapter;
import ca.lantebex.way.whereareyou.maps.MapManager;
import ca.lantebex.way.whereareyou.maps.TileHttpHandler;
import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;
import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;
import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineArea;
import ca.lantebex.way.whereareyou.offlinemaps.OfflineMapManager;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

public class WAYApplication extends Application {
    public static boolean initialized = false;


    /**
     * Protected so a subclass can override it to supply another component. It runs from the field
     * initializer below, before any subclass field initializers or constructor body have run.
     */
    protected AppComponent createComponent() {
        return DaggerAppComponent.builder()
                .setAppModule(new AppModule(this))
                .setWayModule(new WayModule())
                .build();
    }

    /**
     * Field initializers run before the constructor body, so the component is built before the
     * constructor sets instance.
     */
    private final AppComponent component = createComponent();

    /**
     * Android creates one Application object per process, and the constructor stores it here.
     */
    private static WAYApplication instance;

    public WAYApplication() {
        instance = this;
    }

    public static WAYApplication getInstance() {
        return instance;
    }

    /**
     * Reads instance, so calling this before a WAYApplication has been constructed throws
     * NullPointerException.
     */
    public static AppComponent getComponent() {
        return instance.component;
    }

    /**
     * DaggerAppComponent implements one inject overload for each of these 18 entries.
     */
    public interface AppComponent {
        void inject(OfflineAreas offlineAreas);

        void inject(SettingsFragment settingsFragment);

        void inject(MainActivity mainActivity);

        void inject(SmsReceiver smsReceiver);

        void inject(MessageCodec messageCodec);

        void inject(SmsSender smsSender);

        void inject(WAYService wayService);

        void inject(GPSListener gpsListener);

        void inject(OfflineAreaAdapter offlineAreaAdapter);

        void inject(TileHttpHandler tileHttpHandler);

        void inject(MapManager mapManager);

        void inject(OfflineMapNotifier offlineMapNotifier);

        void inject(SmsPositionNotifier smsPositionNotifier);

        void inject(ForegroundNotifier foregroundNotifier);

        void inject(InAppPurchases inAppPurchases);

        void inject(OfflineArea.MapDownloader mapDownloader);

        void inject(OfflineMapManager offlineMapManager);

        void inject(PurchasedTilePacks purchasedTilePacks);
    }

    protected interface BaseComponent extends AppComponent {
    }

    /**
     * A non-static inner class. createComponent passes it the WAYApplication under construction,
     * and ApplicationProvider throws if getApplication() returns null.
     */
    public class AppModule {
        Application application;

        public AppModule(Application application) {
            this.application = application;
        }

        Application getApplication() {
            return application;
        }

    }


    /**
     * Every method returns a new object on each call; sharing comes only from the ScopedProvider
     * wrapping.
     */
    protected class WayModule {

        ForegroundNotifier provideForegroundNotifier(){
            return new ForegroundNotifier();
        }

        OfflineMapNotifier provideOfflineMapNotifier(){
            return new OfflineMapNotifier();
        }

        SmsPositionNotifier provideSmsPositionNotifier(){
            return new SmsPositionNotifier();
        }

        PurchasedTilePacks providePurchasedTilePacks(){
            return new PurchasedTilePacks();
        }

        InAppPurchases provideInAppPurchases(){
            return new InAppPurchases();
        }

        /**
         * Returns a new GPSListener on each call; the component's scoped gpsListenerProvider keeps
         * one and hands it to five injectors.
         */
        GPSListener provideGPSListener(){
            return new GPSListener();
        }

        SmsSender provideSmsSender(){
            return new SmsSender();
        }

        RemoteConfigManager provideRemoteConfigManager(){
            return new RemoteConfigManager();
        }

        MessageCodec provideMessageCodec(){
            return new MessageCodec();
        }

        /**
         * A new AuthManager on each call; within one component only the cached one reaches the
         * PurchasedTilePacks injector.
         */
        AuthManager provideAuthManager(){
            return new AuthManager();
        }

    }
}
