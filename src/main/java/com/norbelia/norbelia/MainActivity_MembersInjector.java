/*
 * Fills the dependency fields of an already created MainActivity from eighteen Dagger providers.
 * create stores the providers. Each injectMembers call then asks every provider for a value and
 * hands it to the matching static injectXxx method, which writes it straight into the activity's
 * field. The only state kept here is the provider references, fixed at construction; the values
 * themselves are not held. The static setters can also be called on their own by code that already
 * holds the values, without building an injector.
 */
package com.norbelia.norbelia;

import com.norbelia.norbelia.data.auth.AuthRepository;
import com.norbelia.norbelia.data.cache.Connectivity;
import com.norbelia.norbelia.data.cache.DiskCache;
import com.norbelia.norbelia.data.chat.ChatRepository;
import com.norbelia.norbelia.data.expenses.ExpensesRepository;
import com.norbelia.norbelia.data.history.HistoryRepository;
import com.norbelia.norbelia.data.home.HomeRepository;
import com.norbelia.norbelia.data.join.JoinRepository;
import com.norbelia.norbelia.data.notifications.NotificationsRepository;
import com.norbelia.norbelia.data.packing.PackingRepository;
import com.norbelia.norbelia.data.plan.PlanRepository;
import com.norbelia.norbelia.data.polls.PollsRepository;
import com.norbelia.norbelia.data.profile.ProfileRepository;
import com.norbelia.norbelia.data.push.PushRegistrar;
import com.norbelia.norbelia.data.realtime.RealtimeClient;
import com.norbelia.norbelia.data.services.ServicesRepository;
import com.norbelia.norbelia.data.trips.TripFormRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Implements Dagger's MembersInjector, so it sets fields on an instance it did not construct,
 * which suits an Android activity that the platform creates.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are stored rather than their values, so each injectMembers call asks them again;
   * whether that yields a fresh object or a shared one is decided by the provider, not here.
   */
  private final Provider<AppState> appStateProvider;

  private final Provider<DiskCache> diskCacheProvider;

  private final Provider<Connectivity> connectivityProvider;

  private final Provider<PushRegistrar> pushProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<HomeRepository> homeProvider;

  private final Provider<ExpensesRepository> expensesProvider;

  private final Provider<ChatRepository> chatProvider;

  private final Provider<ProfileRepository> profileProvider;

  private final Provider<NotificationsRepository> notificationsProvider;

  private final Provider<RealtimeClient> realtimeProvider;

  private final Provider<ServicesRepository> servicesProvider;

  private final Provider<PlanRepository> planProvider;

  private final Provider<PackingRepository> packingProvider;

  private final Provider<PollsRepository> pollsProvider;

  private final Provider<HistoryRepository> historyProvider;

  private final Provider<TripFormRepository> tripFormProvider;

  private final Provider<JoinRepository> joinRepositoryProvider;

  /**
   * Private, so instances come only from create, which passes the eighteen providers in this same
   * order.
   */
  private MainActivity_MembersInjector(Provider<AppState> appStateProvider,
      Provider<DiskCache> diskCacheProvider, Provider<Connectivity> connectivityProvider,
      Provider<PushRegistrar> pushProvider, Provider<AuthRepository> authProvider,
      Provider<HomeRepository> homeProvider, Provider<ExpensesRepository> expensesProvider,
      Provider<ChatRepository> chatProvider, Provider<ProfileRepository> profileProvider,
      Provider<NotificationsRepository> notificationsProvider,
      Provider<RealtimeClient> realtimeProvider, Provider<ServicesRepository> servicesProvider,
      Provider<PlanRepository> planProvider, Provider<PackingRepository> packingProvider,
      Provider<PollsRepository> pollsProvider, Provider<HistoryRepository> historyProvider,
      Provider<TripFormRepository> tripFormProvider,
      Provider<JoinRepository> joinRepositoryProvider) {
    // Nothing is checked for null here; a null provider is kept as is and fails with a
    // NullPointerException only when injectMembers calls get() on it.
    this.appStateProvider = appStateProvider;
    this.diskCacheProvider = diskCacheProvider;
    this.connectivityProvider = connectivityProvider;
    this.pushProvider = pushProvider;
    this.authProvider = authProvider;
    this.homeProvider = homeProvider;
    this.expensesProvider = expensesProvider;
    this.chatProvider = chatProvider;
    this.profileProvider = profileProvider;
    this.notificationsProvider = notificationsProvider;
    this.realtimeProvider = realtimeProvider;
    this.servicesProvider = servicesProvider;
    this.planProvider = planProvider;
    this.packingProvider = packingProvider;
    this.pollsProvider = pollsProvider;
    this.historyProvider = historyProvider;
    this.tripFormProvider = tripFormProvider;
    this.joinRepositoryProvider = joinRepositoryProvider;
  }

  /**
   * Must run before the activity uses any of these fields; until then they hold their default or
   * initial values.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are written one at a time in this fixed order, and each get() is called right before
    // its own assignment; if a provider throws, the fields already set stay set and the rest keep
    // their earlier values.
    injectAppState(instance, appStateProvider.get());
    injectDiskCache(instance, diskCacheProvider.get());
    injectConnectivity(instance, connectivityProvider.get());
    injectPush(instance, pushProvider.get());
    injectAuth(instance, authProvider.get());
    injectHome(instance, homeProvider.get());
    injectExpenses(instance, expensesProvider.get());
    injectChat(instance, chatProvider.get());
    injectProfile(instance, profileProvider.get());
    injectNotifications(instance, notificationsProvider.get());
    injectRealtime(instance, realtimeProvider.get());
    injectServices(instance, servicesProvider.get());
    injectPlan(instance, planProvider.get());
    injectPacking(instance, packingProvider.get());
    injectPolls(instance, pollsProvider.get());
    injectHistory(instance, historyProvider.get());
    injectTripForm(instance, tripFormProvider.get());
    injectJoinRepository(instance, joinRepositoryProvider.get());
  }

  /**
   * Static entry point for building the injector; every parameter has a distinct type, so passing
   * providers in the wrong order does not compile.
   */
  public static MembersInjector<MainActivity> create(Provider<AppState> appStateProvider,
      Provider<DiskCache> diskCacheProvider, Provider<Connectivity> connectivityProvider,
      Provider<PushRegistrar> pushProvider, Provider<AuthRepository> authProvider,
      Provider<HomeRepository> homeProvider, Provider<ExpensesRepository> expensesProvider,
      Provider<ChatRepository> chatProvider, Provider<ProfileRepository> profileProvider,
      Provider<NotificationsRepository> notificationsProvider,
      Provider<RealtimeClient> realtimeProvider, Provider<ServicesRepository> servicesProvider,
      Provider<PlanRepository> planProvider, Provider<PackingRepository> packingProvider,
      Provider<PollsRepository> pollsProvider, Provider<HistoryRepository> historyProvider,
      Provider<TripFormRepository> tripFormProvider,
      Provider<JoinRepository> joinRepositoryProvider) {
    // Returns the interface type, so callers depend only on MembersInjector<MainActivity>.
    return new MainActivity_MembersInjector(appStateProvider, diskCacheProvider, connectivityProvider, pushProvider, authProvider, homeProvider, expensesProvider, chatProvider, profileProvider, notificationsProvider, realtimeProvider, servicesProvider, planProvider, packingProvider, pollsProvider, historyProvider, tripFormProvider, joinRepositoryProvider);
  }

  /**
   * Each injectXxx is a plain field assignment with no check, so a null value is stored as null;
   * because it writes the field directly, MainActivity's field must be non-private and this class
   * must stay in the activity's package.
   */
  public static void injectAppState(MainActivity instance, AppState appState) {
    instance.appState = appState;
  }

  public static void injectDiskCache(MainActivity instance, DiskCache diskCache) {
    instance.diskCache = diskCache;
  }

  public static void injectConnectivity(MainActivity instance, Connectivity connectivity) {
    instance.connectivity = connectivity;
  }

  /**
   * Setter names follow the activity's field names, not the types: push receives a PushRegistrar
   * and realtime a RealtimeClient.
   */
  public static void injectPush(MainActivity instance, PushRegistrar push) {
    instance.push = push;
  }

  public static void injectAuth(MainActivity instance, AuthRepository auth) {
    instance.auth = auth;
  }

  public static void injectHome(MainActivity instance, HomeRepository home) {
    instance.home = home;
  }

  public static void injectExpenses(MainActivity instance, ExpensesRepository expenses) {
    instance.expenses = expenses;
  }

  public static void injectChat(MainActivity instance, ChatRepository chat) {
    instance.chat = chat;
  }

  public static void injectProfile(MainActivity instance, ProfileRepository profile) {
    instance.profile = profile;
  }

  public static void injectNotifications(MainActivity instance,
      NotificationsRepository notifications) {
    instance.notifications = notifications;
  }

  public static void injectRealtime(MainActivity instance, RealtimeClient realtime) {
    instance.realtime = realtime;
  }

  public static void injectServices(MainActivity instance, ServicesRepository services) {
    instance.services = services;
  }

  public static void injectPlan(MainActivity instance, PlanRepository plan) {
    instance.plan = plan;
  }

  public static void injectPacking(MainActivity instance, PackingRepository packing) {
    instance.packing = packing;
  }

  public static void injectPolls(MainActivity instance, PollsRepository polls) {
    instance.polls = polls;
  }

  public static void injectHistory(MainActivity instance, HistoryRepository history) {
    instance.history = history;
  }

  public static void injectTripForm(MainActivity instance, TripFormRepository tripForm) {
    instance.tripForm = tripForm;
  }

  /**
   * Called last in injectMembers, so a failure in any earlier provider leaves joinRepository
   * unset.
   */
  public static void injectJoinRepository(MainActivity instance, JoinRepository joinRepository) {
    instance.joinRepository = joinRepository;
  }
}
