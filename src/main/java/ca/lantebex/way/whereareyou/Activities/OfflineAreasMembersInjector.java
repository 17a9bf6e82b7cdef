/*
 * A Dagger members injector for OfflineAreas. It first lets the AppCompatActivity injector fill
 * the inherited members, then sets billingClient and tilePackManager from their providers.
 * injectMembers only casts and forwards to injectFields, and create builds the injector from its
 * three dependencies.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.support.v7.app.AppCompatActivity;

import ca.lantebex.way.whereareyou.offlinemaps.InAppPurchases;
import ca.lantebex.way.whereareyou.offlinemaps.PurchasedTilePacks;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OfflineAreasMembersInjector implements MembersInjector {
    private final MembersInjector<AppCompatActivity> membersInjector;
    private final Provider<InAppPurchases> billingClientProvider;
    private final Provider<PurchasedTilePacks> tilePackManagerProvider;

    public OfflineAreasMembersInjector(MembersInjector<AppCompatActivity> membersInjector, Provider<InAppPurchases> billingClientProvider, Provider<PurchasedTilePacks> tilePackManagerProvider) {
        // These null checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
        assert billingClientProvider != null;
        this.billingClientProvider = billingClientProvider;
        assert tilePackManagerProvider != null;
        this.tilePackManagerProvider = tilePackManagerProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((OfflineAreas) instance);
    }

    /**
     * Throws on a null instance. Each call asks both providers again, so whether the instances are
     * shared depends on how the providers are scoped.
     */
    public void injectFields(OfflineAreas instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        this.membersInjector.injectMembers(instance);
        instance.billingClient = billingClientProvider.get();
        instance.tilePackManager = tilePackManagerProvider.get();
    }

    public static MembersInjector<OfflineAreas> create(MembersInjector<AppCompatActivity> membersInjector, Provider<InAppPurchases> billingClientProvider, Provider<PurchasedTilePacks> tilePackManagerProvider) {
        return new OfflineAreasMembersInjector(membersInjector, billingClientProvider, tilePackManagerProvider);
    }
}
