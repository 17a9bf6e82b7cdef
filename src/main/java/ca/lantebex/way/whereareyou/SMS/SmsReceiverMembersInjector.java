package ca.lantebex.way.whereareyou.SMS;

import android.content.BroadcastReceiver;

import ca.lantebex.way.whereareyou.notification.SmsPositionNotifier;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects an SmsReceiver by running the BroadcastReceiver supertype injector first and then
 * filling the smsSender, messageCodec and smsPositionNotifier fields from their providers. The
 * constructor and create take the same four arguments and keep them for every later injectMembers
 * call.
 */
public final class SmsReceiverMembersInjector implements MembersInjector<SmsReceiver> {
  private final MembersInjector<BroadcastReceiver> supertypeInjector;
  private final Provider<SmsSender> smsSenderProvider;
  private final Provider<MessageCodec> messageCodecProvider;
  private final Provider<SmsPositionNotifier> smsPositionNotifierProvider;

  public SmsReceiverMembersInjector(
      MembersInjector<BroadcastReceiver> supertypeInjector,
      Provider<SmsSender> smsSenderProvider,
      Provider<MessageCodec> messageCodecProvider,
      Provider<SmsPositionNotifier> smsPositionNotifierProvider) {
    // These asserts only run when assertions are enabled; otherwise a null argument is stored and
    // fails later with NullPointerException on first use.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert smsSenderProvider != null;
    this.smsSenderProvider = smsSenderProvider;
    assert messageCodecProvider != null;
    this.messageCodecProvider = messageCodecProvider;
    assert smsPositionNotifierProvider != null;
    this.smsPositionNotifierProvider = smsPositionNotifierProvider;
  }

  @Override
  public void injectMembers(SmsReceiver instance) {
    if (instance == null) {
      // A null target fails before any provider or the supertype injector is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype members are set before this class's own fields, which are then filled in the
    // order shown, each by a fresh get call.
    supertypeInjector.injectMembers(instance);
    instance.smsSender = smsSenderProvider.get();
    instance.messageCodec = messageCodecProvider.get();
    instance.smsPositionNotifier = smsPositionNotifierProvider.get();
  }

  public static MembersInjector<SmsReceiver> create(
      MembersInjector<BroadcastReceiver> supertypeInjector,
      Provider<SmsSender> smsSenderProvider,
      Provider<MessageCodec> messageCodecProvider,
      Provider<SmsPositionNotifier> smsPositionNotifierProvider) {
    return new SmsReceiverMembersInjector(
        supertypeInjector, smsSenderProvider, messageCodecProvider, smsPositionNotifierProvider);
  }
}
