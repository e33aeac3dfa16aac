/*
 * Fills the single registrar field of an existing NorbeliaMessagingService: create keeps a
 * PushRegistrar provider, and each injectMembers call asks it for a value and passes it to
 * injectRegistrar.
 */
package com.norbelia.norbelia.data.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NorbeliaMessagingService_MembersInjector implements MembersInjector<NorbeliaMessagingService> {
  private final Provider<PushRegistrar> registrarProvider;

  private NorbeliaMessagingService_MembersInjector(Provider<PushRegistrar> registrarProvider) {
    this.registrarProvider = registrarProvider;
  }

  @Override
  public void injectMembers(NorbeliaMessagingService instance) {
    injectRegistrar(instance, registrarProvider.get());
  }

  public static MembersInjector<NorbeliaMessagingService> create(
      Provider<PushRegistrar> registrarProvider) {
    return new NorbeliaMessagingService_MembersInjector(registrarProvider);
  }

  public static void injectRegistrar(NorbeliaMessagingService instance,
      PushRegistrar registrar) {
    // Direct assignment, so the service's registrar field cannot be private, and a null is stored
    // unchanged.
    instance.registrar = registrar;
  }
}
