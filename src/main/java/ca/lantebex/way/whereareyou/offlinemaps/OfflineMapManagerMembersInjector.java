/*
 * Dagger members injector for OfflineMapManager: it keeps four providers and, on each
 * injectMembers call, takes one value from each and writes it into the target, three into instance
 * fields and one into a static field shared by all instances. Nothing is cached, so every call
 * asks each provider again. create is a static shorthand for the constructor.
 */
package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;

import ca.lantebex.way.whereareyou.Service.RemoteConfigManager;
import ca.lantebex.way.whereareyou.notification.OfflineMapNotifier;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OfflineMapManagerMembersInjector implements MembersInjector<OfflineMapManager> {
    private final Provider<Application> applicationProvider;
    private final Provider<InAppPurchases> inAppPurchasesProvider;
    private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private final Provider<OfflineMapNotifier> offlineMapNotifierProvider;

    public OfflineMapManagerMembersInjector(Provider<Application> applicationProvider, Provider<InAppPurchases> inAppPurchasesProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<OfflineMapNotifier> offlineMapNotifierProvider) {
        // These checks run only when assertions are enabled. Otherwise a null provider fails
        // later, in injectMembers.
        assert applicationProvider != null;
        this.applicationProvider = applicationProvider;
        assert inAppPurchasesProvider != null;
        this.inAppPurchasesProvider = inAppPurchasesProvider;
        assert remoteConfigManagerProvider != null;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        assert offlineMapNotifierProvider != null;
        this.offlineMapNotifierProvider = offlineMapNotifierProvider;
    }

    @Override
    public void injectMembers(OfflineMapManager instance) {
        // A null target is rejected before any provider is asked, so no value is drawn from them.
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Fields are filled in this order; if a provider throws, the fields before it stay set
            // and the later ones keep their old values.
            instance.application = this.applicationProvider.get();
            instance.inAppPurchases = this.inAppPurchasesProvider.get();
            // This writes the static field, not an instance field. Each injection replaces the
            // config manager that every MapSource lookup uses.
            OfflineMapManager.remoteConfigManager = this.remoteConfigManagerProvider.get();
            instance.offlineMapNotifier = this.offlineMapNotifierProvider.get();
        }
    }

    /**
     * Builds the injector exactly as the constructor does, with the same assertion checks on the
     * providers.
     */
    public static MembersInjector<OfflineMapManager> create(Provider<Application> applicationProvider, Provider<InAppPurchases> inAppPurchasesProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<OfflineMapNotifier> offlineMapNotifierProvider) {
        return new OfflineMapManagerMembersInjector(applicationProvider, inAppPurchasesProvider, remoteConfigManagerProvider, offlineMapNotifierProvider);
    }
}
