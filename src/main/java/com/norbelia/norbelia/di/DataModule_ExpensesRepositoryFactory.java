/*
 * Produces an ExpensesRepository by handing a MeApi, a TripsApi, an ExpensesApi and an Analytics
 * to DataModule.INSTANCE.expensesRepository. Each get() asks all four providers again and keeps
 * nothing, so repeated calls run the module method each time.
 */
package com.norbelia.norbelia.di;

import com.norbelia.norbelia.data.analytics.Analytics;
import com.norbelia.norbelia.data.api.apis.ExpensesApi;
import com.norbelia.norbelia.data.api.apis.MeApi;
import com.norbelia.norbelia.data.api.apis.TripsApi;
import com.norbelia.norbelia.data.expenses.ExpensesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ExpensesRepositoryFactory implements Factory<ExpensesRepository> {
  private final Provider<MeApi> meProvider;

  private final Provider<TripsApi> tripsProvider;

  private final Provider<ExpensesApi> expensesProvider;

  private final Provider<Analytics> analyticsProvider;

  private DataModule_ExpensesRepositoryFactory(Provider<MeApi> meProvider,
      Provider<TripsApi> tripsProvider, Provider<ExpensesApi> expensesProvider,
      Provider<Analytics> analyticsProvider) {
    this.meProvider = meProvider;
    this.tripsProvider = tripsProvider;
    this.expensesProvider = expensesProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public ExpensesRepository get() {
    // Providers are asked left to right; a throw from one skips the rest as well as the module
    // call.
    return expensesRepository(meProvider.get(), tripsProvider.get(), expensesProvider.get(), analyticsProvider.get());
  }

  public static DataModule_ExpensesRepositoryFactory create(Provider<MeApi> meProvider,
      Provider<TripsApi> tripsProvider, Provider<ExpensesApi> expensesProvider,
      Provider<Analytics> analyticsProvider) {
    // create is the only route to an instance, as the constructor is private; its four parameter
    // types differ, so a swapped argument will not compile.
    return new DataModule_ExpensesRepositoryFactory(meProvider, tripsProvider, expensesProvider, analyticsProvider);
  }

  public static ExpensesRepository expensesRepository(MeApi me, TripsApi trips,
      ExpensesApi expenses, Analytics analytics) {
    // Rejects a null result with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.expensesRepository(me, trips, expenses, analytics));
  }
}
