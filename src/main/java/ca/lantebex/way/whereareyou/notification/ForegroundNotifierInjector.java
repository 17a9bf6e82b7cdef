/*
 * Fills the two @Inject fields of a ForegroundNotifier from the providers passed at construction.
 * Each injectMembers call asks both providers for a value again rather than caching one, so
 * whether instances are shared is up to the providers.
 */
package ca.lantebex.way.whereareyou.notification;

import android.app.Application;

import ca.lantebex.way.whereareyou.SMS.SmsSender;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Writes both injected fields directly, so ForegroundNotifier.application and smsSender
 * stay public.
 */
public final class ForegroundNotifierInjector implements MembersInjector<ForegroundNotifier> {
  private final Provider<Application> applicationProvider;
  private final Provider<SmsSender> smsSenderProvider;

  public ForegroundNotifierInjector(Provider<Application> applicationProvider, Provider<SmsSender> smsSenderProvider) {
    // These asserts are checked only when the JVM runs with assertions enabled; otherwise a null
    // provider is stored and the failure surfaces as a NullPointerException at the first
    // injectMembers call.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert smsSenderProvider != null;
    this.smsSenderProvider = smsSenderProvider;
  }

  @Override
  public void injectMembers(ForegroundNotifier instance) {
    // A null target is rejected before either provider is touched, so no provider is asked for a
    // value for a missing instance.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = applicationProvider.get();
    instance.smsSender = smsSenderProvider.get();
  }

  public static MembersInjector<ForegroundNotifier> create(Provider<Application> applicationProvider, Provider<SmsSender> smsSenderProvider) {
    return new ForegroundNotifierInjector(applicationProvider, smsSenderProvider);
  }
}
