package ca.lantebex.way.whereareyou.offlinemaps;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InAppPurchasesInjector implements MembersInjector<InAppPurchases> {
  private final Provider<Application> applicationProvider;

  public InAppPurchasesInjector(
      Provider<Application> applicationProvider) {
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<InAppPurchases> create(
      Provider<Application> applicationProvider) {
    return new InAppPurchasesInjector(applicationProvider);
  }

  /**
   * Injects members into the provided instance.
   *
   * @param instance a non-{@code null} instance of {@code InAppPurchases}. If this instance is
   *     {@code null}, {@link NullPointerException} will be thrown.
   */
  @Override
  public void injectMembers(InAppPurchases instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = applicationProvider.get();
  }
}
