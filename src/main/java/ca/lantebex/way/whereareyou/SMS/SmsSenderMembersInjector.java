/*
 * Fills SmsSender's application, gpsListener and messageCodec fields from three providers kept
 * since construction. SmsSender's constructor triggers this through the application component, so
 * all three fields are set before any of its methods run.
 */
package ca.lantebex.way.whereareyou.SMS;

import android.app.Application;

import ca.lantebex.way.whereareyou.Service.GPSListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SmsSenderMembersInjector implements MembersInjector<SmsSender> {
  private final Provider<Application> applicationProvider;
  private final Provider<GPSListener> gpsListenerProvider;
  private final Provider<MessageCodec> messageCodecProvider;

  public SmsSenderMembersInjector(
      Provider<Application> applicationProvider,
      Provider<GPSListener> gpsListenerProvider,
      Provider<MessageCodec> messageCodecProvider) {
    // These asserts only run when assertions are enabled; otherwise a null provider is stored and
    // fails with NullPointerException on the first injection.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert gpsListenerProvider != null;
    this.gpsListenerProvider = gpsListenerProvider;
    assert messageCodecProvider != null;
    this.messageCodecProvider = messageCodecProvider;
  }

  @Override
  public void injectMembers(SmsSender instance) {
    // A null target fails before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get afresh on every provider, in the order shown.
    instance.application = applicationProvider.get();
    instance.gpsListener = gpsListenerProvider.get();
    instance.messageCodec = messageCodecProvider.get();
  }

  public static MembersInjector<SmsSender> create(
      Provider<Application> applicationProvider,
      Provider<GPSListener> gpsListenerProvider,
      Provider<MessageCodec> messageCodecProvider) {
    return new SmsSenderMembersInjector(
        applicationProvider, gpsListenerProvider, messageCodecProvider);
  }
}
