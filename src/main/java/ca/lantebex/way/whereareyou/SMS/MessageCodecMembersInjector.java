package ca.lantebex.way.whereareyou.SMS;

import ca.lantebex.way.whereareyou.Service.GPSListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessageCodecMembersInjector implements MembersInjector<MessageCodec> {
  private final Provider<GPSListener> serviceProvider;

  public MessageCodecMembersInjector(
      Provider<GPSListener> serviceProvider) {
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public void injectMembers(MessageCodec instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.gpsListener = serviceProvider.get();
  }

  public static MembersInjector<MessageCodec> create(
      Provider<GPSListener> serviceProvider) {
    return new MessageCodecMembersInjector(serviceProvider);
  }
}
