/*
 * Builds the app's Koin dependency graph. coreModule holds singletons that live for the whole
 * container, and viewModelModule declares view-model factories, some of which take runtime
 * arguments. appModules joins both with generatedModule for startup. Each bare get() fills a
 * constructor argument by looking up its type, so every requested type must be defined in one of
 * the listed modules, or resolution fails when that instance is first created.
 */
package com.dratetor.gen2.ui.di

import com.dratetor.gen2.ui.assistant.AssistantApi
import com.dratetor.gen2.ui.assistant.AssistantViewModel
import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.ConnectionsApi
import com.dratetor.gen2.ui.auth.ErasureApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.SignInViewModel
import com.dratetor.gen2.ui.composite.CompositeFormViewModel
import com.dratetor.gen2.ui.composite.CompositeListViewModel
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.EntityListViewModel
import com.dratetor.gen2.ui.crud.EntityRepository
import com.dratetor.gen2.ui.crud.EntityRowViewModel
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.crud.RowKey
import com.dratetor.gen2.ui.crud.RowTrails
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.RequestActivity
import com.dratetor.gen2.ui.data.createHttpClient
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.daybook.DayBookRepository
import com.dratetor.gen2.ui.daybook.DayBookSpec
import com.dratetor.gen2.ui.daybook.DayBookViewModel
import com.dratetor.gen2.ui.document.DocumentViewer
import com.dratetor.gen2.ui.generated.generatedModule
import com.dratetor.gen2.ui.generated.historySpec
import com.dratetor.gen2.ui.generated.scoutSpec
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.lock.LockViewModel
import com.dratetor.gen2.ui.messages.MessagesRepository
import com.dratetor.gen2.ui.scout.ScoutCatalogue
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.scout.ScoutViewModel
import com.dratetor.gen2.ui.shell.ShellViewModel
import com.dratetor.gen2.ui.update.AppUpdates

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.LocalDate

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * The app-wide singletons: transport, APIs, repositories and shared services.
 */
val coreModule: Module = module {
    // Root CoroutineScope shared by the long-lived services.
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default + CoreModuleExceptionHandler(CoroutineExceptionHandler)) }

    // SessionSignals is one shared instance, so the HTTP client built below and SessionStore see
    // the same signals object.
    single { SessionSignals() }
    single { RequestActivity() }
    // The HTTP client gets the SessionSignals singleton plus one more dependency that Koin
    // resolves by the parameter's type.
    single { get<SessionSignals>().let { createHttpClient(it, get()) } }

    single { GraphQLClient(get()) }
    single { AuthApi(get()) }
    single { ConnectionsApi(get()) }
    single { ErasureApi(get()) }
    // Named arguments tie each lookup to a parameter name, so reordering SessionStore's
    // constructor does not silently swap same-typed dependencies.
    single {
        SessionStore(
            auth = get(),
            signals = get(),
            scope = get(),
        )
    }
    single { AppUpdates(get(), get(), get()) }
    single { EntityRepository(get()) }
    single { RowTrails() }
    single { DocumentViewer() }
    single { ReportRunner(get(), get()) }
    single { TransferApi(get(), get()) }
    // HistoryReader is bound to the fixed generated historySpec, so the whole app shares one
    // reader for that spec.
    single { HistoryReader(get(), historySpec) }
    single { LegalLibrary(get()) }
    single { MessagesRepository(get()) }
    // ScoutRepository is likewise fixed to scoutSpec, while ScoutViewModel gets its catalogue per
    // screen.
    single { ScoutRepository(get(), scoutSpec) }
    single { DayBookRepository(get()) }
    single { AssistantApi(get()) }
}

/**
 * The screen view-models, kept apart from [coreModule]. Each is a factory; the spec-driven ones
 * (entity list / row, composite list / form, scout, day book) take their inputs as parameters.
 */
val viewModelModule: Module = module {
    viewModel { SignInViewModel(get(), get()) }
    viewModel { ShellViewModel(get(), get(), get(), get()) }
    viewModel { LockViewModel(get()) }
    // Parameters in braces come from the caller's parametersOf and are destructured by position,
    // so the caller must pass them in this order and with these types, or creation fails.
    viewModel { (spec: EntitySpec) -> EntityListViewModel(spec, get(), get(), get()) }
    // One row screen needs both the spec and its row key, for example parametersOf(spec, key).
    viewModel { (spec: EntitySpec, key: RowKey) -> EntityRowViewModel(spec, key, get(), get()) }
    viewModel { (spec: CompositeSpec, root: EntitySpec) -> CompositeListViewModel(spec, root, get(), get(), get()) }
    // The caller must supply all four values, including nulls for the nullable id and from.
    viewModel { (spec: CompositeSpec, id: String?, saved: Boolean, from: CompositeSource?) ->
        CompositeFormViewModel(spec, id, saved, from, get(), get())
    }
    // ScoutViewModel mixes its parameters with one injected dependency, which comes second in its
    // constructor.
    viewModel { (catalogue: ScoutCatalogue, saved: String?, viewer: String, zone: String?) ->
        ScoutViewModel(catalogue, get(), saved, viewer, zone)
    }
    // DayBookViewModel takes only its caller-supplied spec and date and nothing from the graph.
    viewModel { (spec: DayBookSpec, today: LocalDate) -> DayBookViewModel(spec, today) }
    viewModel { AssistantViewModel(get()) }
}

/**
 * Everything the graph is built from: core services, the view-models, then the generated module.
 */
fun appModules(): List<Module> = listOf(coreModule, viewModelModule, generatedModule)
