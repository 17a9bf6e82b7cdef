/*
 * Fills the public gpsListener field of a MessageCodec from a Provider whenever MessageCodec's
 * constructor asks the application component to inject it.
 */
package ca.lantebex.way.whereareyou.SMS;

import ca.lantebex.way.whereareyou.Service.GPSListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageCodecMembersInjector implements MembersInjector<MessageCodec> {
  private final Provider<GPSListener> gpsListenerProvider;

  public MessageCodecMembersInjector(
      Provider<GPSListener> gpsListenerProvider) {
    assert gpsListenerProvider != null;
    this.gpsListenerProvider = gpsListenerProvider;
  }

  @Override
  public void injectMembers(MessageCodec instance) {
    // A null target fails with NullPointerException before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every injection, so each instance gets whatever it supplies
    // at that moment.
    instance.gpsListener = gpsListenerProvider.get();
  }

  public static MembersInjector<MessageCodec> create(
      Provider<GPSListener> gpsListenerProvider) {
    return new MessageCodecMembersInjector(gpsListenerProvider);
  }
}
