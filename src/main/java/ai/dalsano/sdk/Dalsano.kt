package ai.dalsano.sdk

import app.base.GateBlocked
import app.base.DefaultHandler
import app.base.GateOutcome

import ai.dalsano.sdk.internal.DalsanoActivity

import android.app.Activity
import android.content.Context

import app.bridge.Success
import app.bridge.StatusSuccess
import app.bridge.Failure
import app.bridge.PendingResult
import app.bridge.DalsanoConfig
import app.bridge.Environment
import app.bridge.AppDebug
import app.bridge.Engine
import app.bridge.HandshakeSeam
import app.bridge.HandshakeState
import app.bridge.NoopEngine
import app.bridge.PageState
import app.bridge.IdentityBacking
import app.bridge.IdentityStore
import app.bridge.MainThread
import app.bridge.Logger
import app.bridge.SdkConfig
import app.bridge.SharedPrefsIdentityBacking
import app.bridge.Tagged
import app.bridge.Hooks
import app.bridge.WorkCallbacks
import app.bridge.Bridge
import app.bridge.Idle
import app.bridge.Loaded
import app.bridge.ValidatedAudience
import app.bridge.DalsanoIntentFactory

import app.audience.Bootstrap
import app.audience.Session
import app.audience.PreLaunchCause
import app.audience.PreLaunchFailure
import app.audience.PreLaunchPass
import app.audience.DefaultStatusClient
import app.audience.UrlResolver
import app.audience.InitMessage
import app.audience.FactsCollector
import app.audience.UrlBuilder

import app.events.ReportingHandle
import app.events.ReportingConfig
import app.events.ReportingFactory

import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile

/**
 * The Dalsano headless SDK. Host code integrates by URL only — there is NO
 * view class to render; presentation is this SDK launching the fullscreen
 * [ai.dalsano.sdk.internal.DalsanoActivity] from the host.
 *
 *   Dalsano.init(context, apiKey)
 *   Dalsano.identify(userId)
 *   Dalsano.present(activity, studyId) { result -> /* … */ }
 *
 * Values survey code observes are host-supplied ONLY through [present]'s params.
 */
object Dalsano {

    /** Configure the SDK. Call once from the host Application. */
    @JvmStatic
    @Synchronized
    fun init(context: Context, apiKey: String) {
        configure(context, apiKey, IdentityStore(context))
    }

    /** Current config; replaced by [init], [identify] and the handshake verdict. */
    @Volatile
    private var config: SdkConfig? = null

    /**
     * The state moves from Uninitialized to Handshaking in configure, then to Validated or
     * Invalid; a Loaded verdict keeps it at Handshaking. Only a reset returns it to Uninitialized.
     */
    @Volatile
    private var handshakeState: HandshakeState = HandshakeState.Uninitialized

    /** Reentrancy guard for [present] — a fresh-per-run latch, not a during-the-call mutex: the latch stays held across the whole modal run and is released when the run reports its result. */
    private val isPresenting = AtomicBoolean(false)

    private const val MAX_USER_ID_LENGTH = 128

    /**
     * The daemon threads do not keep the process alive. This pool runs both handshakes and the
     * reporting start.
     */
    private val handshakeExecutor = Executors.newCachedThreadPool { r ->
        Thread(r, "dalsano-handshake").apply { isDaemon = true }
    }

    @Volatile private var handshakeFuture: Future<*>? = null
    private val handshakeGeneration = AtomicLong(0L)
    private val isHandshakeInFlight = AtomicBoolean(false)
    private var engine: Engine = NoopEngine()
    private val urlResolver: UrlResolver = UrlBuilder()
    private var statusClient: Tagged = DefaultStatusClient
    private var statusDispatcher: WorkCallbacks = Hooks.handler
    private var misuseTrap: Bridge = Logger.logSink
    // Captured reporting module (null on the no-key skip path and after a reset).
    @Volatile
    private var reportingModule: ReportingHandle? = null

    /** Handshake transport seam; replaceable in tests. */
    private var handshakeSeam: HandshakeSeam = HandshakeSeam.default

    /**
     * Stores the config, starts reporting and kicks off the handshake without
     * blocking. Calls after the first one are ignored.
     */
    private fun configure(context: Context, apiKey: String, installIdStore: IdentityStore) {
        // Any state other than Uninitialized means an earlier call already configured the SDK, so
        // a second init() is ignored even with a different api key. init() holds the object's
        // monitor, so this check and the write of Handshaking below cannot interleave with
        // identify() or a handshake verdict.
        if (handshakeState != HandshakeState.Uninitialized) return

        val appContext = context.applicationContext
        AppDebug.refreshDebuggable(appContext)

        // Forces Bootstrap's class initialization.
        val generation = Bootstrap.generation

        // A stable identifier for this install, kept across restarts — not a person, not account linking.
        val installId = synchronized(IdentityStore.LOCK) {
            val stored = runCatching {
                val backing = installIdStore.backing as SharedPrefsIdentityBacking
                backing.prefs.getString("installId", null)
            }.getOrNull()
            stored ?: UUID.randomUUID().toString().also { generated ->
                installIdStore.backing.saveInstallId(generated)
            }
        }

        // sourceUserId stays null until identify(), and sourceId until a validated handshake;
        // proceedPresent refuses to launch while either is null. The API calls go to the host:port
        // of the ai.dalsano.sdk.apiHost setting when it is set.
        val current = SdkConfig(apiKey = apiKey, applicationContext = appContext, installId = installId, sourceUserId = null, sourceId = null, apiHostOverride = System.getProperty("ai.dalsano.sdk.apiHost"))
        config = current
        // This must be set before startOrJoinHandshake(), which starts nothing unless the state is
        // Handshaking.
        handshakeState = HandshakeState.Handshaking

        // Every reporting setup failure returns quietly, leaving reportingModule null; it never
        // stops the handshake below.
        configureReporting(context, current)
        startOrJoinHandshake()
    }

    /**
     * Build and start the reporting module if the api key is non-blank. The
     * coordinator start() runs on [handshakeExecutor] so it never blocks the
     * caller. The session factory reuses the facts collected here and only
     * overlays the latest identity.
     */
    private fun configureReporting(context: Context, current: SdkConfig) {
        if (current.apiKey.isBlank()) return

        val endpoint = urlResolver.endpointUrl(Environment.current, "api/v1/reports", current.apiHostOverride) ?: return
        val url = runCatching { URL(endpoint) }.getOrNull() ?: return
        val reportingConfig = ReportingConfig(url, current.apiKey, current.installId)
        val baseFacts = runCatching {
            FactsCollector.instance.collectFacts(current.applicationContext, current.installId, current.sourceUserId, current.sourceId)
        }.getOrNull() ?: return
        val module = runCatching {
            ReportingFactory.createReporting(context, reportingConfig) {
                // This reads the config each time a session message is built, so a later
                // identify() or handshake sourceId shows up. It falls back to the captured config
                // once a reset has cleared it.
                val latest = config ?: current
                val facts = FactsCollector.collectSessionFacts(latest.applicationContext, baseFacts, latest.sourceUserId, latest.sourceId)
                InitMessage(facts).toJson()
            }
        }.getOrNull() ?: return
        reportingModule = module
        // start() runs off the caller's thread, and anything it throws is dropped.
        handshakeExecutor.execute {
            runCatching { module.coordinator.start() }
        }
    }

    /**
     * Starts a handshake unless one is already in flight and returns the
     * current handshake future.
     */
    @Synchronized
    private fun startOrJoinHandshake(): Future<*>? {
        if (handshakeState != HandshakeState.Handshaking) return handshakeFuture
        // Only one handshake runs at a time; a concurrent caller gets the future already in
        // flight. applyHandshakeVerdict needs this same monitor, so the task cannot clear the flag
        // before handshakeFuture is assigned.
        if (!isHandshakeInFlight.compareAndSet(false, true)) return handshakeFuture

        // The flag is cleared so that a later call can still start a handshake.
        val snap = config ?: run { isHandshakeInFlight.set(false); return null }
        // The generation is captured per run, so a reset, which bumps the counter, turns this
        // run's verdict stale.
        val generation = handshakeGeneration.incrementAndGet()
        val seamSnap = handshakeSeam

        handshakeFuture = handshakeExecutor.submit {
            // The config was snapshotted under the lock, so an identify() after submission does
            // not change this request. sourceId is always sent as null here. A throw counts as no
            // answer (Loaded), so the in-flight flag is still cleared.
            val verdict = runCatching {
                val facts = FactsCollector.instance.collectFacts(snap.applicationContext, snap.installId, snap.sourceUserId, null)
                seamSnap.handshake(snap.apiKey, facts, snap.apiHostOverride)
            }.getOrDefault(Loaded)
            applyHandshakeVerdict(verdict, generation)
        }
        return handshakeFuture
    }

    /**
     * Maps a handshake verdict to the handshake state. Generation-counter
     * supersedes: only the newest handshake's verdict may drive the latch — a
     * stale verdict drops silently.
     */
    @Synchronized
    private fun applyHandshakeVerdict(verdict: PageState, generation: Long) {
        // A stale verdict leaves isHandshakeInFlight alone; whoever bumped the generation has
        // already reset it.
        if (generation != handshakeGeneration.get()) return

        handshakeState = when (verdict) {
            is ValidatedAudience -> {
                // This is the only place sourceId gets set, and proceedPresent needs it.
                config = config?.copy(sourceId = verdict.audienceSourceId)
                HandshakeState.Validated
            }
            // Invalid is terminal: startOrJoinHandshake never retries it, and the gate reports
            // IntegrationError without touching the network.
            Idle -> HandshakeState.Invalid
            // The state stays Handshaking with the flag cleared, so the next identify() or gate
            // call starts a fresh handshake.
            Loaded -> HandshakeState.Handshaking
        }

        isHandshakeInFlight.set(false)
    }

    /**
     * Drive the shared readiness gate on the calling work runner, waiting for
     * an in-flight handshake.
     */
    private fun driveReadinessGate(): GateOutcome =
        when (handshakeState) {
            HandshakeState.Uninitialized, HandshakeState.Invalid -> GateBlocked(FailureReason.IntegrationError)
            HandshakeState.Handshaking -> {
                val f = startOrJoinHandshake()
                // This blocks the calling thread until the handshake ends and swallows its
                // failure, so it must run on the dispatcher, not the main thread. The state is
                // re-read afterwards: if it is still Handshaking, the result is NetworkIssue.
                runCatching { f?.get() }
                when (handshakeState) {
                    HandshakeState.Validated -> DefaultHandler
                    HandshakeState.Invalid -> GateBlocked(FailureReason.IntegrationError)
                    else -> GateBlocked(FailureReason.NetworkIssue)
                }
            }
            HandshakeState.Validated -> DefaultHandler
        }

    /**
     * Set the host's user id and start a handshake if one is pending. An id
     * longer than 128 characters clears the user id instead.
     */
    @JvmStatic
    @Synchronized
    fun identify(userId: String) {
        val current = config ?: run {
            misuseTrap.send("identify() called before init() — ignored")
            return
        }
        // A 129-character id clears any earlier id instead of keeping it, and starts no handshake;
        // present() then fails with UserNotIdentified.
        if (userId.length > MAX_USER_ID_LENGTH) {
            config = current.copy(sourceUserId = null)
            return
        }
        config = current.copy(sourceUserId = userId)
        // In Validated or Invalid state this only updates the id; a handshake restarts only while
        // the state is Handshaking.
        startOrJoinHandshake()
    }

    /**
     * Present an interview for [studyId].
     * [onResult] runs on the main thread.
     */
    @JvmStatic
    fun present(activity: Activity, studyId: String, onResult: (Result) -> Unit) {
        present(activity, studyId, emptyMap(), onResult)
    }

    @JvmStatic
    fun present(
        activity: Activity,
        studyId: String,
        params: Map<String, String>,
        onResult: (Result) -> Unit,
    ) {
        // The map is copied so that later changes the host makes to its own map do not reach the
        // launch.
        val paramsSnapshot = params.toMap()
        val hostReply: (Result) -> Unit = { r -> MainThread.runOnMain { onResult(r) } }
        if (config == null) {
            misuseTrap.send("present() called before init()")
            hostReply(Result.Failed(FailureReason.IntegrationError))
            return
        }
        // This fast path skips the dispatcher, so proceedPresent runs on the caller's thread.
        if (handshakeState == HandshakeState.Validated) {
            proceedPresent(activity, studyId, paramsSnapshot, hostReply)
            return
        }
        statusDispatcher.submit(
            work = { driveReadinessGate() },
            onFailure = { GateBlocked(FailureReason.Unexpected) },
            onSuccess = { out ->
                when (out) {
                    is GateBlocked ->
                        hostReply(Result.Failed(out.reason))
                    DefaultHandler ->
                        proceedPresent(activity, studyId, paramsSnapshot, hostReply)
                }
            },
        )
    }

    /**
     * The present body past the readiness gate — the pre-launch cause ladder,
     * the latch reservation, the launch config, and the activity launch.
     */
    private fun proceedPresent(
        activity: Activity,
        studyId: String,
        params: Map<String, String>,
        replyToHost: (Result) -> Unit,
    ) {
        // The config may be null here if a reset ran between the gate and this point.
        val cfg = config ?: run {
            replyToHost(Result.Failed(FailureReason.IntegrationError))
            return
        }
        val environment = Environment.current
        val userId = cfg.sourceUserId
        val sourceId = cfg.sourceId
        // The first failing check wins: a blank studyId with no identified user reports
        // MissingStudyId.
        val outcome = when {
            studyId.isBlank() -> PreLaunchFailure(PreLaunchCause.MissingStudyId)
            userId == null -> PreLaunchFailure(PreLaunchCause.UserNotIdentified)
            sourceId == null -> PreLaunchFailure(PreLaunchCause.SourceIdUnresolved)
            else -> {
                val link = urlResolver.resolveLink(environment, studyId, userId, sourceId)
                when {
                    link == null -> PreLaunchFailure(PreLaunchCause.UnresolvableToken)
                    !isStudyRoute(link.url) -> PreLaunchFailure(PreLaunchCause.InvalidTemplate)
                    else -> {
                        PreLaunchPass(link)
                    }
                }
            }
        }
        if (outcome is PreLaunchFailure) {
            replyToHost(preLaunchOutcome(outcome.cause))
            return
        }
        val page = (outcome as PreLaunchPass).page

        // LATCH RESERVATION — claimed only once the pre-launch checks have PASSED, so a
        // pre-launch rejection leaves an in-flight run untouched. A losing concurrent
        // present() gets a TechRejected result of its own and does not disturb the winning run.
        if (!isPresenting.compareAndSet(false, true)) {
            replyToHost(Result.TechRejected(TechRejectedReason.AlreadyPresenting))
            return
        }
        // The latch is released before the reply, so the host may call present() again from inside
        // its callback.
        val releaseAndReply: (Result) -> Unit = { result ->
            isPresenting.set(false)
            replyToHost(result)
        }

        // PER-INVOCATION LAUNCH CONFIG. The environment, the URL, AND the reserved keys are resolved HERE,
        // at launch, from THIS invocation and travel only as DalsanoConfig → DalsanoActivity; the shared
        // SdkConfig is never written.
        val launchConfig = DalsanoConfig(studyId, environment, params, cfg.installId, cfg.sourceUserId, cfg.sourceId, page.url, page.renderedKeys)
        // This is a single static slot, set before the launch because the activity reports through
        // it. The latch keeps a second run from overwriting it.
        DalsanoActivity.resultCallback = PendingResult(releaseAndReply)
        val launched = try {
            activity.startActivity(DalsanoIntentFactory.createIntent(activity, launchConfig))
            true
        } catch (_: Throwable) {
            false
        }
        // When the launch fails, the static slots are cleared and the latch is released so that
        // the next present() can proceed.
        if (!launched) {
            DalsanoActivity.resultCallback = null
            DalsanoActivity.sharedParams = emptyMap()
            releaseAndReply(Result.Failed(FailureReason.Unexpected))
        }
    }

    /** True for an https URL with a non-empty host and a path longer than "/". */
    private fun isStudyRoute(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val rest = url.removePrefix("https://")
        val hostEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (hostEnd < 0) return false
        if (rest.substring(0, hostEnd).isEmpty()) return false
        val path = rest.substring(hostEnd).substringBefore('?').substringBefore('#')
        return path.length > 1 && path.startsWith("/")
    }

    /**
     * Maps a [PreLaunchCause] to the terminal [Result]. The readiness gate
     * runs in [present]; causes surfacing here cover the malformed-input side.
     */
    private fun preLaunchOutcome(cause: PreLaunchCause): Result {
        misuseTrap.send("present() refused — ${cause.describe()}")
        return when (cause) {
            // Causes the host can fix become IntegrationError; the rest become Unexpected.
            PreLaunchCause.MissingStudyId, PreLaunchCause.UserNotIdentified ->
                Result.Failed(FailureReason.IntegrationError)
            PreLaunchCause.SourceIdUnresolved,
            PreLaunchCause.UnresolvableToken, PreLaunchCause.InvalidTemplate,
            ->
                Result.Failed(FailureReason.Unexpected)
        }
    }

    /**
     * Fetch an informational Interview Status for each study id; ids the
     * server does not report map to [InterviewStatus.UnknownStudy]. Requires
     * [identify]. [onResult] on the main thread.
     */
    @JvmStatic
    fun fetchInterviewStatuses(studyIds: List<String>, onResult: (FetchResult) -> Unit) {
        val replyToHost: (FetchResult) -> Unit = { result -> MainThread.runOnMain { onResult(result) } }
        val cfg = config ?: run {
            misuseTrap.send("fetchInterviewStatuses() called before init()")
            replyToHost(FetchResult.Failed(FailureReason.IntegrationError))
            return
        }
        statusDispatcher.submit(
            work = {
                when (val out = driveReadinessGate()) {
                    is GateBlocked -> FetchResult.Failed(out.reason)
                    DefaultHandler -> {
                        // The config is re-read after the gate so that the sourceId set by the
                        // handshake verdict is included.
                        val readySnap = config ?: cfg
                        val wireId = readySnap.sourceUserId
                        if (wireId == null) {
                            misuseTrap.send("call identify() before fetchInterviewStatuses()")
                            FetchResult.Failed(FailureReason.IntegrationError)
                        } else {
                            val facts = FactsCollector.instance.collectFacts(readySnap.applicationContext, readySnap.installId, wireId, readySnap.sourceId)
                            when (val raw = statusClient.fetchStatuses(studyIds, facts, readySnap)) {
                                is StatusSuccess -> {
                                    // The LinkedHashMap keeps the caller's order and collapses
                                    // duplicates. For ["a","b","a"] with only "a" reported, the
                                    // result is {a: its status, b: UnknownStudy}.
                                    val byStudy = LinkedHashMap<String, InterviewStatus>(studyIds.size)
                                    for (id in studyIds) {
                                        byStudy[id] = raw.statuses[id] ?: InterviewStatus.UnknownStudy
                                    }
                                    FetchResult.Statuses(byStudy)
                                }
                                is Failure -> FetchResult.Failed(FailureReason.NetworkIssue)
                                is Success -> FetchResult.Failed(FailureReason.IntegrationError)
                            }
                        }
                    }
                }
            },
            onFailure = { FetchResult.Failed(FailureReason.Unexpected) },
            onSuccess = { result -> replyToHost(result as FetchResult) },
        )
    }

    // ── Test seams ───────────────────────────────────────────────────────────

    /**
     * Restore every test-resettable singleton to its un-initialized state.
     */
    internal fun resetForTesting() {
        // Waiting first lets a running handshake land its verdict before the state is cleared; the
        // generation bump below makes any later verdict stale.
        awaitHandshakeForTesting()
        reportingModule?.let { module ->
            val coordinator = module.coordinator
            // The closed flag is checked and set under the coordinator's lock, so only one reset
            // releases it and shuts down its executors.
            synchronized(coordinator) {
                if (!coordinator.closed) {
                    coordinator.closed = true
                } else {
                    return@let
                }
            }
            coordinator.release()
            coordinator.transportExecutor.executor.shutdownNow()
            coordinator.scheduler.executor.shutdownNow()
        }
        reportingModule = null
        handshakeGeneration.incrementAndGet()
        handshakeFuture = null
        isHandshakeInFlight.set(false)
        config = null
        handshakeState = HandshakeState.Uninitialized
        isPresenting.set(false)
        Session.lastLoadUrl = null
        Session.lastMessage = null
        engine = NoopEngine()
        statusClient = DefaultStatusClient
        statusDispatcher = Hooks.handler
        misuseTrap = Logger.logSink
        handshakeSeam = HandshakeSeam.default
    }

    internal fun awaitHandshakeForTesting() {
        // The handshake future may complete exceptionally. Swallow it so resets/teardowns are not poisoned.
        runCatching { handshakeFuture?.get() }
    }

    internal fun getConfigForTesting(): SdkConfig? = config

    internal fun isPresentingForTesting(): Boolean = isPresenting.get()

    internal fun getHandshakeStateForTesting(): HandshakeState = handshakeState

    internal fun initForTesting(context: Context, apiKey: String, backing: IdentityBacking) {
        configure(context, apiKey, IdentityStore(backing))
    }

    internal fun setEngineForTesting(value: Engine) {
        engine = value
    }

    internal fun setStatusClientForTesting(value: Tagged) {
        statusClient = value
    }

    internal fun setStatusDispatcherForTesting(value: WorkCallbacks) {
        statusDispatcher = value
    }

    internal fun setMisuseTrapForTesting(value: Bridge) {
        misuseTrap = value
    }

    internal fun setHandshakeSeamForTesting(value: HandshakeSeam) {
        handshakeSeam = value
    }

    /**
     * This uses the same compare-and-set as present(), so it fails while a run holds the latch.
     */
    internal fun acquirePresentationLatch(): Boolean = isPresenting.compareAndSet(false, true)

    /** Releases the presentation-reentrancy latch. */
    internal fun releasePresentationLatch() = isPresenting.set(false)
}
