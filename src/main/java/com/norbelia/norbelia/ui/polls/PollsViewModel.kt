package com.norbelia.norbelia.ui.polls

import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollCreate
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.polls.PollsData
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.polls.planKey
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the polls screen state; every background step runs on the supplied scope and publishes
 * through _state.
 */
class PollsViewModel(
    private val repository: PollsRepository,
    private val scope: CoroutineScope,
    private val cache: TabCache<PollsData>? = null,
) {
    private val _state = MutableStateFlow(PollsUiState())
    val state: StateFlow<PollsUiState> = _state.asStateFlow()

    // Время последней успешной загрузки: refreshIfStale перечитывает
    // опросы, если с него прошло больше 30 секунд.
    private var loadedAt = 0L
    private var started = false
    private var fetches = Job(scope.coroutineContext[Job])

    init {
        // Кэш — до запроса сети, чтобы вкладка не встречала пустым экраном.
        // Но только если данных ещё нет и загрузка не стартовала: тогда
        // своего знания уже больше.
        scope.launch {
            val cached = cache?.read() ?: return@launch
            if (_state.value.data == null && !started) _state.value =
                PollsUiState(loading = false, data = cached)
        }
    }

    fun refreshIfStale() {
        // With loadedAt at 0 the first call always reloads. Loaded at 10_000 ms: a call at 45_000
        // reloads, but one at 40_000 does not, because the check is strictly greater.
        if (System.currentTimeMillis() - loadedAt > 30_000L) reload()
    }

    // Тихое обновление: без спиннера, с индикатором refreshing.
    fun reload() {
        // Первая загрузка ещё идёт — вторую поверх неё не запускаем.
        if (started && _state.value.loading) return
        // Данных ещё нет — полная загрузка со спиннером.
        if (_state.value.data == null) {
            load()
            return
        }
        _state.value = _state.value.copy(refreshing = true)
        scope.launch(fetches) {
            // The state is read again once fresh() returns, so fields changed meanwhile are kept.
            try {
                val refreshed = fresh()
                _state.value = _state.value.copy(
                    data = refreshed, loadFailed = false, refreshing = false,
                )
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // Ошибка молчит, но индикатор обновления гасится.
                _state.value = _state.value.copy(refreshing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    // Очищает кэш и возвращает экран к исходному состоянию.
    fun reset() {
        // Stops fetches still in flight so they cannot restore old data.
        fetches.cancel()
        fetches = Job(scope.coroutineContext[Job])
        scope.launch { cache?.clear() }
        started = false
        loadedAt = 0
        _state.value = PollsUiState()
    }

    fun load() {
        // Set before launching, so the cache read in init cannot replace this loading state.
        started = true
        _state.value = PollsUiState(loading = true)
        scope.launch(fetches) {
            try {
                val loaded = fresh()
                _state.value = PollsUiState(loading = false, data = loaded)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                _state.value = PollsUiState(loading = false, loadFailed = true)
            } catch (e: IOException) {
                // Сетевая ошибка — тот же экран ошибки загрузки.
                _state.value = PollsUiState(loading = false, loadFailed = true)
            }
        }
    }

    // Обновление без спиннера.
    fun refresh() {
        scope.launch(fetches) {
            // The state is read again after the request, so fields changed meanwhile are kept.
            try {
                val loaded = fresh()
                _state.value = _state.value.copy(loading = false, data = loaded)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // Ошибка обновления экран не ломает: остаются прежние данные.
            } catch (e: IOException) {
            }
        }
    }

    fun vote(pollId: UUID, optionIds: List<UUID>) = change { repository.vote(pollId, optionIds) }

    fun addToPlan(pollId: UUID, title: String) {
        val loaded = _state.value.data ?: return
        val tripId = loaded.tripId ?: return
        // Пока идёт одно добавление, второе не запускаем; то, что уже
        // стоит на плане, повторно не добавляем.
        if (_state.value.addingPollId != null) return
        if (loaded.isOnPlan(title)) return
        // addingPollId is set before the coroutine starts, so a second tap already sees it and
        // returns.
        _state.value = _state.value.copy(addingPollId = pollId, addFailed = false)
        scope.launch {
            try {
                val item = repository.addToPlan(tripId, title)
                val current = _state.value.data
                _state.value = _state.value.copy(
                    // На план ложатся ключи и вернувшегося названия,
                    // и отправленного.
                    data = current?.let {
                        // Both keys are added, so the plan matches whether the server returned the
                        // sent title or a different one.
                        it.copy(planTitles = it.planTitles + planKey(item.title) + planKey(title))
                    },
                    notice = "«${item.title}»",
                    addingPollId = null,
                )
                // Обновлённые данные — в кэш.
                _state.value.data?.let { cache?.write(it) }
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(addingPollId = null, addFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(addingPollId = null, addFailed = true)
            }
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    fun close(pollId: UUID) = change { repository.close(pollId) }

    fun create(body: PollCreate, onCreated: () -> Unit) {
        if (_state.value.creating) return
        val tripId = _state.value.data?.tripId ?: return
        _state.value = _state.value.copy(creating = true, createFailed = false)
        scope.launch {
            try {
                repository.create(tripId, body)
                // Once the poll exists, creating and createFailed are cleared and onCreated runs;
                // the list then reloads without a spinner.
                _state.value = _state.value.copy(creating = false, createFailed = false)
                onCreated()
                refresh()
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(creating = false, createFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(creating = false, createFailed = true)
            }
        }
    }

    fun resetCreate() {
        _state.value = _state.value.copy(creating = false, createFailed = false)
    }

    /**
     * Applies a vote or close and swaps the returned poll into the list by id; other polls keep
     * their place.
     */
    private fun change(action: suspend () -> Poll) {
        scope.launch {
            try {
                val updated = action()
                // If the data was reset while the request ran, the result is dropped.
                val current = _state.value.data ?: return@launch
                _state.value = _state.value.copy(
                    data = current.copy(
                        polls = current.polls.map { if (it.id == updated.id) updated else it },
                    ),
                    addFailed = false,
                )
            } catch (e: ApiFailure) {
                // Vote and close failures reuse the addFailed flag.
                _state.value = _state.value.copy(addFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(addFailed = true)
            }
        }
    }

    // Загрузка с записью в кэш. Ошибки ловят вызывающие.
    private suspend fun fresh(): PollsData = repository.load()
        .also { cache?.write(it) }
}
