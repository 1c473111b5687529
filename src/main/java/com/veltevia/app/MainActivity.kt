/*
 * Drives the app's main screen, where a bottom navigation bar switches between panes for screen
 * mirroring, rideshare rules, offer history and earnings sync. Starting a session starts
 * MirrorNetworkService, then asks for screen-capture consent and, if granted, stores the result in
 * ProjectionRequestHolder before starting MirrorForegroundService. Flows from MirrorSessionManager
 * and DropletRelay are combined into UiSnap values rendered by a StatusCollector. Scanned QR texts
 * and opened links pass through handleLink, which may store an auth token, attach a car session or
 * claim a phone link, and each auth change runs onAuthChanged to redraw the account card, status,
 * visible history and sync cards. Settings controls write each change straight to AppPreferences.
 */
package com.veltevia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.navigation.NavigationBarView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.veltevia.app.capture.ProjectionRequestHolder
import com.veltevia.app.lyftsync.LyftFeedClient
import com.veltevia.app.lyftsync.LyftSyncActivity
import com.veltevia.app.lyftsync.LyftSyncScheduler
import com.veltevia.app.rideshare.HistoryOfferDetailSheet
import com.veltevia.app.rideshare.HistoryOffersClient
import com.veltevia.app.rideshare.PhoneLinkApi
import com.veltevia.app.rideshare.PhoneLinkClaimResult
import com.veltevia.app.runtime.MirrorCommands
import com.veltevia.app.service.MirrorForegroundService
import com.veltevia.app.service.MirrorNetworkService
import com.veltevia.app.session.MirrorSessionManager
import com.veltevia.app.tunnel.DropletRelay
import com.veltevia.app.ubersync.UberFeedClient
import com.veltevia.app.ubersync.UberSyncActivity
import com.veltevia.app.ubersync.UberSyncScheduler
import com.veltevia.app.update.AppUpdateChecker
import com.veltevia.app.update.AppUpdateStatus
import com.veltevia.app.util.AppPreferences
import com.veltevia.app.util.PublicLanding
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * What the status display needs at one moment, built from the session flows and the relay's
     * status and online flows; a new one is built on every change.
     */
    data class UiSnap(
        val running: Boolean,
        val carSessionId: String?,
        val pin: String?,
        val viewerConnected: Boolean,
        val captureActive: Boolean,
        val relayStatus: String,
        val relayOnline: Boolean,
    )

    lateinit var statusText: TextView
    lateinit var pinText: TextView
    lateinit var carSessionText: TextView
    lateinit var clientsText: TextView
    lateinit var toggleButton: Button
    /**
     * Set by requestCapture until the consent result arrives, so a second consent screen is never
     * launched while one is open.
     */
    var capturePromptInFlight = false
    /**
     * Set when capture consent is refused or cancelled, and cleared by the next requestCapture.
     */
    var userDeniedCapture = false
    var wasCaptureActive = false

    private var statusJob: Job? = null
    /**
     * The day shown in the history pane; the arrows move it by one day and loadHistory pulls it
     * back to today if it is ahead.
     */
    private var historyDay: LocalDate = LocalDate.now()

    /**
     * Registered in a field initializer, before the activity starts, as activity-result
     * registration requires; the callback first clears the prompt flag so a later request can
     * prompt again.
     */
    private val captureConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        capturePromptInFlight = false
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            // The consent result is stored before the capture service starts, so it is in place
            // when that service runs.
            ProjectionRequestHolder.setResult(result.resultCode, data)
            ContextCompat.startForegroundService(this, Intent(this, MirrorForegroundService::class.java))
        } else {
            // A refused or cancelled prompt, or one without data, clears the starting mark and
            // asks the network service to refresh its notification; nothing here stops the
            // session.
            userDeniedCapture = true
            MirrorSessionManager.markCaptureStarting(false)
            MirrorNetworkService.refreshNotification(this)
        }
    }

    /**
     * A cancelled scan gives null contents and is ignored.
     */
    private val qrScan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { handleLink(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are bound first; the listeners and refreshers below reach them through these
        // fields.
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        pinText = findViewById(R.id.pinText)
        carSessionText = findViewById(R.id.carSessionText)
        clientsText = findViewById(R.id.clientsText)
        toggleButton = findViewById(R.id.toggleButton)
        // The listener gets all four panes and the activity, so switching can show one pane and
        // refresh its content.
        findViewById<NavigationBarView>(R.id.bottomNav).setOnItemSelectedListener(
            MainActivityNavigationListener(
                findViewById(R.id.mirrorPane),
                findViewById(R.id.ridesharePane),
                findViewById(R.id.historyPane),
                findViewById(R.id.earningsPane),
                this,
            ),
        )
        findViewById<CompoundButton>(R.id.keepScreenOnSwitch).apply {
            // The switch starts from the saved preference; each flip saves it and reapplies the
            // window flag against whether a session is running now.
            isChecked = AppPreferences.keepScreenOn(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                AppPreferences.setKeepScreenOn(this@MainActivity, on)
                applyKeepScreenOn(MirrorSessionManager.running.value)
            }
        }
        toggleButton.setOnClickListener { onToggle() }
        findViewById<View>(R.id.scanQrButton).setOnClickListener { scanQr() }
        findViewById<View>(R.id.historyScanQrButton).setOnClickListener { scanQr() }
        // The account card and the history gate each have sign-in and sign-up buttons opening the
        // same pages.
        for (id in listOf(R.id.accountSignInButton, R.id.historyOpenLoginButton)) {
            findViewById<View>(id).setOnClickListener { openUrl(PublicLanding.loginUrl()) }
        }
        for (id in listOf(R.id.accountSignUpButton, R.id.historyOpenSignupButton)) {
            findViewById<View>(id).setOnClickListener { openUrl(PublicLanding.signupUrl()) }
        }
        findViewById<View>(R.id.accountSignOutButton).setOnClickListener {
            // Sign-out clears the stored auth, then redraws everything that depends on being
            // signed in.
            AppPreferences.clearApiAuth(this)
            Toast.makeText(this, R.string.account_signed_out_toast, Toast.LENGTH_SHORT).show()
            onAuthChanged()
        }
        // A step past today is undone by loadHistory, which clamps to today.
        findViewById<View>(R.id.historyDayNewer).setOnClickListener { historyDay = historyDay.plusDays(1); loadHistory() }
        findViewById<View>(R.id.historyDayOlder).setOnClickListener { historyDay = historyDay.minusDays(1); loadHistory() }
        bindRideshare()
        bindSyncCard("uber", UberSyncActivity::class.java, UberFeedClient::hasUberSessionCookie)
        // This platform counts as having a session when the web cookie store holds a non-blank
        // cookie for its feed URL.
        bindSyncCard("lyft", LyftSyncActivity::class.java) {
            !CookieManager.getInstance().getCookie(LyftFeedClient.feedUrl(this)).isNullOrBlank()
        }
        // Initial state is drawn after all views are bound; handleIntent comes last so a link that
        // launched the activity updates views already filled in.
        refreshAccountCard()
        collectStatus()
        checkForUpdate()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent from now on, not the one that first
        // started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            // The resume action only reopens the consent prompt when a session is running, capture
            // is off and no prompt is open; otherwise it does nothing.
            ACTION_RESUME_FROM_NOTIF -> if (MirrorSessionManager.running.value &&
                !MirrorSessionManager.captureActive.value && !capturePromptInFlight
            ) {
                requestCapture()
            }
            // A view intent without a data string is ignored.
            Intent.ACTION_VIEW -> intent.dataString?.let { handleLink(it) }
        }
    }

    /** Re-collects the status so a sign-in change shows at once, as the next snapshot. */
    private fun collectStatus() {
        // Cancelling the old job first keeps a single collector, so a restart replaces it rather
        // than adding another.
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            // combine waits until every source has emitted once, then emits on any change: five
            // session flows merge through combineMirrorState, pair with the relay status, then
            // join the online flag into a UiSnap. The job lives in lifecycleScope and ends with
            // the activity.
            combine(
                MirrorSessionManager.running,
                MirrorSessionManager.carSessionId,
                MirrorSessionManager.pin,
                MirrorSessionManager.viewerConnected,
                MirrorSessionManager.captureActive,
            ) { running, carSessionId, pin, viewerConnected, captureActive ->
                combineMirrorState(running, carSessionId, pin, viewerConnected, captureActive)
            }.combine(DropletRelay.status) { core, status -> core to status }
                .combine(DropletRelay.online) { (core, status), online -> buildUiSnap(core, status, online) }
                .collect(StatusCollector(this@MainActivity))
        }
    }

    fun applyKeepScreenOn(running: Boolean) {
        // The flag is added only while a session runs with the preference on; every other case
        // clears it, so stopping or switching off lets the screen sleep again.
        if (running && AppPreferences.keepScreenOn(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun onToggle() {
        // Three states: no session starts one, a session without capture prompts again, and an
        // active capture stops everything.
        when {
            !MirrorSessionManager.running.value -> {
                // The notification carries Resume and Stop, so Android 13+ must let it show.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission request is not awaited; the service starts whatever the user
                    // answers.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
                }
                MirrorSessionManager.markCaptureStarting(true)
                ContextCompat.startForegroundService(this, Intent(this, MirrorNetworkService::class.java))
                requestCapture()
            }
            !MirrorSessionManager.captureActive.value -> requestCapture()
            else -> MirrorCommands.stopEverything(this)
        }
    }

    private fun requestCapture() {
        // Returns without prompting while a prompt is open.
        if (capturePromptInFlight) return
        capturePromptInFlight = true
        // A new attempt clears an earlier denial.
        userDeniedCapture = false
        MirrorSessionManager.markCaptureStarting(true)
        // Opens the system's screen-capture consent screen; the answer comes back through
        // captureConsent.
        captureConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }

    // --- Links, sign-in and the account card ---------------------------------

    private fun scanQr() {
        // Scans QR codes only, in a portrait capture activity with locked orientation and no beep;
        // the result goes to qrScan.
        qrScan.launch(
            ScanOptions()
                .setCaptureActivity(CaptureActivityPortrait::class.java)
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setOrientationLocked(true)
                .setBeepEnabled(false),
        )
    }

    /** One handler for scanned texts and opened links. */
    internal fun handleLink(raw: String) {
        // An auth-token link is handled on its own and ends here, whatever else it contains.
        val authToken = PublicLanding.parseAuthToken(raw)
        if (authToken != null) {
            AppPreferences.setApiAuthToken(this, authToken)
            onAuthChanged()
            return
        }
        val sessionId = PublicLanding.parseSessionId(raw)
        val code = PublicLanding.parseJoinLinkCode(raw)
        val joinToken = PublicLanding.parseJoinAuthToken(raw)
        // A text with none of the three parts gets a toast and changes nothing.
        if (sessionId == null && code == null && joinToken == null) {
            toast("Not a car QR code or VelteVia link")
            return
        }
        // The parts are independent: a link with a session id and a join code attaches the session
        // now and claims the code in the background.
        sessionId?.let { MirrorSessionManager.attachCarSession(it) }
        joinToken?.let { AppPreferences.setApiAuthToken(this, it) }
        // The claim answers through a callback handled on the UI thread: success stores its token,
        // an inactive membership offers the billing page, a failure toasts, and onAuthChanged runs
        // after each outcome.
        code?.let { claim ->
            PhoneLinkApi.claim(claim) { result ->
                runOnUiThread {
                    when (result) {
                        is PhoneLinkClaimResult.Ok -> AppPreferences.setApiAuthToken(this, result.token)
                        PhoneLinkClaimResult.MembershipInactive -> AlertDialog.Builder(this)
                            .setMessage(R.string.auth_membership_required)
                            .setPositiveButton("Open billing") { _, _ -> openUrl(PublicLanding.billingUrl()) }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                        PhoneLinkClaimResult.Failed -> toast("Could not link this phone — try again")
                    }
                    onAuthChanged()
                }
            }
        }
        // Also called at once, so a session or join token applied above shows before the claim
        // answers.
        onAuthChanged()
    }

    /**
     * History reloads only when its pane is visible, so a hidden pane does not fetch.
     */
    private fun onAuthChanged() {
        refreshAccountCard()
        collectStatus()
        if (findViewById<View>(R.id.historyPane).isVisible) loadHistory()
        refreshSyncCards()
    }

    private fun refreshAccountCard() {
        // Signed in means a stored API token exists; the detail shows the stored email, blank when
        // none is stored.
        val signedIn = AppPreferences.apiAuthToken(this) != null
        findViewById<TextView>(R.id.accountCardTitle).setText(
            if (signedIn) R.string.account_card_title_signed_in else R.string.account_card_title_signed_out,
        )
        findViewById<TextView>(R.id.accountCardDetail).text =
            if (signedIn) AppPreferences.apiAuthEmail(this).orEmpty()
            else getString(R.string.account_card_detail_signed_out)
        findViewById<View>(R.id.accountSignedOutActions).isVisible = !signedIn
        findViewById<View>(R.id.accountSignOutButton).isVisible = signedIn
    }

    private fun openUrl(url: String) {
        // runCatching drops any failure to start the view, such as no app able to open the URL.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // --- Rideshare rules ------------------------------------------------------

    private fun bindRideshare() {
        // Each control starts from the saved settings and writes every change straight back; the
        // miles row shows only while its switch is on.
        val s = AppPreferences.rideshareSettings(this)
        val milesRow = findViewById<View>(R.id.rideshareMaxTripMilesRow)
        milesRow.isVisible = s.maxTripMilesEnabled
        bindSwitch(R.id.rideshareAutoAcceptSwitch, s.autoAcceptEnabled) { AppPreferences.setRideshareAutoAccept(this, it) }
        bindSwitch(R.id.rideshareAutoDeclineSwitch, s.autoDeclineEnabled) { AppPreferences.setRideshareAutoDecline(this, it) }
        bindSwitch(R.id.rideshareUberSwitch, s.uberEnabled) { AppPreferences.setRideshareUber(this, it) }
        bindSwitch(R.id.rideshareLyftSwitch, s.lyftEnabled) { AppPreferences.setRideshareLyft(this, it) }
        bindSwitch(R.id.rideshareRuleWatermarkSwitch, s.ruleWatermarkEnabled) { AppPreferences.setRideshareRuleWatermark(this, it) }
        bindSwitch(R.id.rideshareMaxTripMilesSwitch, s.maxTripMilesEnabled) {
            AppPreferences.setRideshareMaxTripMilesEnabled(this, it)
            milesRow.isVisible = it
        }
        findViewById<EditText>(R.id.rideshareMinFareInput).apply {
            setText(plain(s.minFare))
            // Text fields store on every edit, with a default for the watcher to fall back on.
            addTextChangedListener(DoubleFieldTextWatcher(this, { AppPreferences.setRideshareMinFare(context, it) }, AppPreferences.DEFAULT_MIN_FARE))
        }
        findViewById<EditText>(R.id.rideshareMinHourlyInput).apply {
            setText(plain(s.minHourly))
            addTextChangedListener(DoubleFieldTextWatcher(this, { AppPreferences.setRideshareMinHourly(context, it) }, AppPreferences.DEFAULT_MIN_HOURLY))
        }
        findViewById<EditText>(R.id.rideshareMaxPickupInput).apply {
            setText(s.maxPickupMinutes.toString())
            addTextChangedListener(IntFieldTextWatcher(this, { AppPreferences.setRideshareMaxPickupMinutes(context, it) }, AppPreferences.DEFAULT_MAX_PICKUP))
        }
        findViewById<EditText>(R.id.rideshareMaxTripMilesInput).apply {
            setText(s.maxTripMiles.toString())
            addTextChangedListener(IntFieldTextWatcher(this, { AppPreferences.setRideshareMaxTripMiles(context, it) }, AppPreferences.DEFAULT_MAX_TRIP_MILES))
        }
    }

    private fun bindSwitch(id: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
        findViewById<CompoundButton>(id).apply {
            // The checked state is set before the listener is attached, so showing the saved value
            // does not write it back.
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }
    }

    /**
     * Shows a double without trailing zeros or exponent: 12.0 gives "12", 7.50 gives "7.5", and
     * 100.0 gives "100" rather than "1E+2".
     */
    private fun plain(value: Double): String = value.toBigDecimal().stripTrailingZeros().toPlainString()

    // --- History --------------------------------------------------------------

    /** Loads [historyDay]'s offers, or shows the gate when there is no token. */
    internal fun loadHistory() {
        val signedIn = AppPreferences.apiAuthToken(this) != null
        // With no token the gate shows, the content hides, and nothing is fetched.
        findViewById<View>(R.id.historyGate).isVisible = !signedIn
        findViewById<View>(R.id.historyContent).isVisible = signedIn
        if (!signedIn) return
        val today = LocalDate.now()
        // Clamps a day moved past today back to today.
        if (historyDay > today) historyDay = today
        val day = historyDay
        // Today and yesterday get named labels; older days use the locale's short weekday and
        // month.
        findViewById<TextView>(R.id.historyDayLabel).text = when (day) {
            today -> getString(R.string.history_today)
            today.minusDays(1) -> getString(R.string.history_yesterday)
            else -> day.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault()))
        }
        findViewById<View>(R.id.historyDayNewer).isEnabled = day < today
        val older = findViewById<View>(R.id.historyDayOlder)
        // The older arrow stays off until the result says older offers exist; the newer arrow is
        // off on today.
        older.isEnabled = false
        val status = findViewById<TextView>(R.id.historyStatus)
        status.isVisible = true
        status.setText(R.string.history_loading)
        val list = findViewById<LinearLayout>(R.id.historyOfferList)
        // Old rows are cleared and a loading line shown before the fetch.
        list.removeAllViews()
        val zone = ZoneId.systemDefault()
        // The range runs from the day's local midnight to the next, as UTC instants; five hours
        // behind UTC that is 05:00Z to 05:00Z, and a daylight-saving day spans 23 or 25 hours.
        HistoryOffersClient.fetchDay(
            this,
            day.atStartOfDay(zone).toInstant().toString(),
            day.plusDays(1).atStartOfDay(zone).toInstant().toString(),
        ) { result ->
            if (day != historyDay) return@fetchDay
            older.isEnabled = result.hasOlder
            // An error takes priority over offers; an empty list shows the empty message,
            // otherwise the status line hides and one row is added per offer.
            when {
                result.error != null -> status.text = getString(R.string.history_load_error, result.error)
                result.offers.isEmpty() -> status.setText(R.string.history_empty)
                else -> {
                    status.isVisible = false
                    result.offers.forEach { list.addView(historyRow(list, it)) }
                }
            }
        }
    }

    private fun historyRow(parent: LinearLayout, offer: HistoryOffersClient.Offer): View {
        val row = LayoutInflater.from(this).inflate(R.layout.item_history_offer, parent, false)
        // "accept" and "decline" get their own labels; any other decision shows as watch.
        row.findViewById<TextView>(R.id.historyOfferDecision).setText(
            when (offer.decision) {
                "accept" -> R.string.history_decision_accept
                "decline" -> R.string.history_decision_decline
                else -> R.string.history_decision_watch
            },
        )
        // Locale.US fixes the decimal point: 12.5 shows as $12.50, and an hourly 23.6 rounds to
        // $24/hr.
        row.findViewById<TextView>(R.id.historyOfferFare).text = String.format(Locale.US, "$%.2f", offer.fareDollars)
        row.findViewById<TextView>(R.id.historyOfferHourly).text = String.format(Locale.US, "$%.0f/hr", offer.hourly)
        // Shows pickup → dropoff, leaves out whichever is null, and falls back to the platform
        // when both are.
        row.findViewById<TextView>(R.id.historyOfferPlace).text =
            listOfNotNull(offer.pickupAddress, offer.dropoffAddress).joinToString(" → ").ifEmpty { offer.platform }
        // A null or unparseable time leaves the field blank instead of failing the row.
        row.findViewById<TextView>(R.id.historyOfferWhen).text = offer.decidedAt
            ?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()) }.getOrNull() }
            ?.format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))
            .orEmpty()
        row.findViewById<View>(R.id.historyOfferRow).setOnClickListener { HistoryOfferDetailSheet.show(this, offer) }
        return row
    }

    // --- Earnings sync cards ----------------------------------------------------

    private val syncCardRefreshers = mutableListOf<() -> Unit>()

    /**
     * Runs every refresher bindSyncCard registered; called after auth changes and each time the
     * earnings pane is shown.
     */
    internal fun refreshSyncCards() = syncCardRefreshers.forEach { it() }

    /** Binds the uber / lyft card: its ids and strings are named after [platform]. */
    private fun bindSyncCard(platform: String, screen: Class<*>, hasSession: () -> Boolean) {
        // Ids and strings are looked up by name at run time, so platform x uses the view id
        // xSyncCardStatus and the string x_sync_last; getIdentifier returns 0 for a name that does
        // not exist.
        fun id(name: String) = resources.getIdentifier("${platform}Sync$name", "id", packageName)
        fun text(name: String, vararg args: Any) =
            getString(resources.getIdentifier("${platform}_sync_$name", "string", packageName), *args)
        // Only the exact string compared here selects the first set of preferences; any other
        // platform value uses the second set.
        val uber = platform == "uber"
        val enabled = { if (uber) AppPreferences.uberEarningsSyncEnabled(this) else AppPreferences.lyftEarningsSyncEnabled(this) }
        val status = findViewById<TextView>(id("CardStatus"))
        val refresh = {
            status.text = if (AppPreferences.apiAuthToken(this) == null) {
                text("card_need_link")
            } else {
                val last = if (uber) AppPreferences.uberEarningsLastSyncAt(this) else AppPreferences.lyftEarningsLastSyncAt(this)
                // Whole minutes, rounded down: 150000 ms ago gives 2, shown as minutes ago; under
                // 60000 ms shows just now, and a stored 0 means never.
                val minutes = (System.currentTimeMillis() - last) / 60_000
                listOf(
                    text(if (enabled()) "status_on" else "status_off"),
                    text("last", when {
                        last == 0L -> text("never")
                        minutes < 1 -> text("just_now")
                        else -> text("minutes_ago", minutes)
                    }),
                    text(if (hasSession()) "${platform}_session" else "${platform}_login_needed"),
                ).joinToString("\n")
            }
        }
        // Registered for later refreshes, then run once to fill the card now.
        syncCardRefreshers += refresh
        refresh()
        // Tapping the card flips auto-sync, confirms with a toast and redraws the status.
        findViewById<View>(id("Card")).setOnClickListener {
            val on = !enabled()
            if (uber) AppPreferences.setUberEarningsSyncEnabled(this, on) else AppPreferences.setLyftEarningsSyncEnabled(this, on)
            Toast.makeText(this, text(if (on) "auto_on_toast" else "auto_off_toast"), Toast.LENGTH_SHORT).show()
            refresh()
        }
        findViewById<View>(id("OpenButton")).setOnClickListener { startActivity(Intent(this, screen)) }
        findViewById<View>(id("NowButton")).setOnClickListener {
            status.text = text("running")
            // Success fills the done string with four counts in the order matched, updated,
            // created, unmatched; a needs_login error asks to log in, and any other error is
            // shown, blank if null.
            val done = { ok: Boolean, error: String?, counts: List<Int> ->
                status.text = when {
                    ok -> text("done", *counts.toTypedArray())
                    error == "needs_login" -> text("need_login")
                    else -> text("failed", error.orEmpty())
                }
            }
            // Both schedulers report the same result fields, so one handler serves both.
            if (uber) {
                UberSyncScheduler.syncNow(this, reason = "manual", force = true) { r ->
                    done(r.ok, r.error, listOf(r.matched, r.updated, r.created, r.unmatched))
                }
            } else {
                LyftSyncScheduler.syncNow(this, reason = "manual", force = true) { r ->
                    done(r.ok, r.error, listOf(r.matched, r.updated, r.created, r.unmatched))
                }
            }
        }
    }

    // --- Update banner ----------------------------------------------------------

    private fun checkForUpdate() {
        // The check reports back through a callback, moved to the UI thread before the banner is
        // touched.
        AppUpdateChecker.check(this) { status -> runOnUiThread { showUpdate(status) } }
    }

    private fun showUpdate(status: AppUpdateStatus) {
        // The check time is stored for every outcome, including being current.
        AppPreferences.setUpdateLastCheckAt(this, System.currentTimeMillis())
        val (info, force) = when (status) {
            is AppUpdateStatus.Soft -> status.info to false
            is AppUpdateStatus.Force -> status.info to true
            AppUpdateStatus.Current -> return
        }
        // A dismissed soft update stays hidden for that version code only, so a newer code shows
        // again; a forced update always shows.
        if (!force && AppPreferences.updateSoftDismissedCode(this) == info.latestVersionCode) return
        val banner = findViewById<View>(R.id.updateBanner)
        findViewById<TextView>(R.id.updateBannerTitle).setText(if (force) R.string.update_force_title else R.string.update_soft_title)
        // The body is the version line followed by the release notes when there are any.
        findViewById<TextView>(R.id.updateBannerBody).text = listOfNotNull(
            getString(if (force) R.string.update_force_body else R.string.update_soft_body, info.latestVersionName),
            info.notes,
        ).joinToString("\n")
        findViewById<View>(R.id.updateBannerUpdate).setOnClickListener { openUrl(info.apkUrl) }
        findViewById<View>(R.id.updateBannerLater).apply {
            // Forced updates hide Later, so that banner cannot be dismissed.
            isVisible = !force
            setOnClickListener {
                // Later remembers this version code and hides the banner.
                AppPreferences.setUpdateSoftDismissedCode(this@MainActivity, info.latestVersionCode)
                banner.isVisible = false
            }
        }
        banner.isVisible = true
    }

    companion object {
        /**
         * Intent action that handleIntent treats as a request to reopen the capture prompt.
         */
        const val ACTION_RESUME_FROM_NOTIF = "com.veltevia.app.RESUME_FROM_NOTIF"

        /** Shows the selected item's pane and hides the other three. */
        internal fun handleNavigationItem(
            mirrorPane: View,
            ridesharePane: View,
            historyPane: View,
            earningsPane: View,
            activity: MainActivity,
            item: MenuItem,
        ): Boolean {
            // Each pane is visible only when its item is selected, so at most one shows at a time.
            mirrorPane.isVisible = item.itemId == R.id.nav_mirror
            ridesharePane.isVisible = item.itemId == R.id.nav_rideshare
            historyPane.isVisible = item.itemId == R.id.nav_history
            earningsPane.isVisible = item.itemId == R.id.nav_earnings
            // History reloads and sync cards redraw every time their pane is shown.
            if (historyPane.isVisible) activity.loadHistory()
            if (earningsPane.isVisible) activity.refreshSyncCards()
            // Returning true lets the navigation bar show the item as selected.
            return true
        }

        internal fun persistIntField(editText: EditText, onValid: (Int) -> Unit, defaultValue: Int) {
            // Always stores a value: " 15 " stores 15, while blank or non-integer text such as 1.5
            // stores the default.
            onValid(editText.text?.toString()?.trim()?.toIntOrNull() ?: defaultValue)
        }

        internal fun persistDoubleField(editText: EditText, onValid: (Double) -> Unit, defaultValue: Double) {
            // Same for decimals: " 7.5 " stores 7.5, and blank or unparseable text stores the
            // default.
            onValid(editText.text?.toString()?.trim()?.toDoubleOrNull() ?: defaultValue)
        }
    }
}
