/*
 * A Dagger members injector for SettingsFragment. It runs the PreferenceFragmentCompat injector
 * for the inherited members, then sets the public application field from its provider.
 * injectMembers casts and forwards to injectFields, which throws on a null instance, and create
 * builds the injector from its two dependencies.
 */
package ca.lantebex.way.whereareyou.Activities;

import android.app.Application;
import android.support.v7.preference.PreferenceFragmentCompat;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragmentMembersInjector implements MembersInjector {
    private final MembersInjector<PreferenceFragmentCompat> membersInjector;
    private final Provider<Application> applicationProvider;

    public SettingsFragmentMembersInjector(MembersInjector<PreferenceFragmentCompat> membersInjector, Provider<Application> applicationProvider) {
        // These null checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
        assert applicationProvider != null;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public void injectMembers(Object instance) {
        injectFields((SettingsFragment) instance);
    }

    public void injectFields(SettingsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        this.membersInjector.injectMembers(instance);
        instance.application = applicationProvider.get();
    }

    public static MembersInjector<SettingsFragment> create(MembersInjector<PreferenceFragmentCompat> membersInjector, Provider<Application> applicationProvider) {
        return new SettingsFragmentMembersInjector(membersInjector, applicationProvider);
    }
}
