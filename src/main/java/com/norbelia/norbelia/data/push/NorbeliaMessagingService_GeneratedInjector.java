package com.norbelia.norbelia.data.push;

/**
 * Lets a component fill the fields of a NorbeliaMessagingService instance that was created
 * elsewhere.
 */
public interface NorbeliaMessagingService_GeneratedInjector {
  void injectNorbeliaMessagingService(NorbeliaMessagingService norbeliaMessagingService);
}
