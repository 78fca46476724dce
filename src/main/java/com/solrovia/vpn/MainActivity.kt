/*
 * The main screen. Signed out, it offers a username and password form and a pairing code for TV
 * devices. Signed in, it shows the branded header, the VPN status from BfmVpnService's
 * broadcasts, the sorted server list and the controls that BfmVpnService reads at its next
 * connect. Views are built in code in the palette of the saved layout, and every network call runs
 * on a worker thread, posting its result back to the UI thread.
 */
package com.solrovia.vpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solrovia.vpn.api.ApiClient
import com.solrovia.vpn.api.ApiHttpException
import com.solrovia.vpn.api.CityThenComparator
import com.solrovia.vpn.api.CountryThenComparator
import com.solrovia.vpn.api.NameThenComparator
import com.solrovia.vpn.api.StreamingDescendingComparator
import com.solrovia.vpn.apps.InstalledApps
import com.solrovia.vpn.model.Server
import com.solrovia.vpn.storage.Prefs
import com.solrovia.vpn.vpn.BfmVpnService
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Built on first access, which comes inside a worker lambda such as the config fetch that
     * onCreate starts. Kotlin's default lazy is synchronized, so concurrent first uses share one
     * client.
     */
    private val api by lazy { ApiClient(applicationContext) }
    /**
     * Assigned first thing in onCreate; the screens and the worker threads read and write settings
     * through it.
     */
    private lateinit var prefs: Prefs

    /** A stable id for this device, sent with sign-in and pairing. */
    private val deviceId by lazy { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }

    /**
     * Overwritten in onCreate before any view exists, because label, field and button read these
     * fields when they build each view.
     */
    private var heroMode = 1
    private var themeBg = 0
    private var themeAccent = 0
    private var themeText = 0
    private var themeMuted = 0

    /**
     * Each screen clears and refills this single column. messageView is lateinit, so message()
     * relies on a screen having been built first.
     */
    private lateinit var content: LinearLayout
    private lateinit var messageView: TextView
    /**
     * These views stay null while the sign-in form is up, so broadcasts and late results that
     * arrive then change nothing through the safe calls.
     */
    private var statusView: TextView? = null
    private var trafficView: TextView? = null
    private var connectButton: Button? = null
    private var serverList: LinearLayout? = null
    /**
     * Replaced as a whole by each successful loadServers, and read on the UI thread by
     * renderServers, selectedServer and sendReport.
     */
    private var servers: List<Server> = emptyList()

    /** True while the service reports the tunnel connected or connecting. */
    private var vpnActive = false

    /**
     * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
     * are missed. The status query in onResume makes the service report again.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A missing code defaults to 2, which showStatus treats as disconnected.
                BfmVpnService.ACTION_NATIVE_STATUS -> showStatus(
                    intent.getIntExtra(BfmVpnService.EXTRA_NATIVE_CODE, 2),
                    intent.getStringExtra(BfmVpnService.EXTRA_NATIVE_TEXT).orEmpty(),
                    intent.getStringExtra(BfmVpnService.EXTRA_ACTIVE_SERVER_NAME).orEmpty()
                )
                // For example, 12.34 down and 0.5 up give "↓ 12.3 Mbps  ↑ 0.5 Mbps". An IP extra
                // adds " · IP" and the address; without one the suffix is empty.
                BfmVpnService.ACTION_TUN_STATS -> trafficView?.text = String.format(
                    "↓ %.1f Mbps  ↑ %.1f Mbps%s",
                    intent.getDoubleExtra(BfmVpnService.EXTRA_DOWN_MBPS, 0.0),
                    intent.getDoubleExtra(BfmVpnService.EXTRA_UP_MBPS, 0.0),
                    intent.getStringExtra(BfmVpnService.EXTRA_VPN_PUBLIC_IP)?.let { " · IP $it" }.orEmpty()
                )
                // Per the service tests, this is sent after a 401 or 403 from the panel, and the
                // service has already cleared the token. A null message leaves the form's message
                // line empty.
                BfmVpnService.ACTION_SESSION_EXPIRED -> showSignIn(intent.getStringExtra(BfmVpnService.EXTRA_SESSION_MESSAGE))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the palette choice and the token check, which both read it.
        prefs = Prefs(this)
        // Each list holds the header mode, then background, accent, text and muted colours. An
        // unknown or unset layout name falls to the last branch.
        val palette = when (prefs.appLayout) {
            "layout_cards" -> listOf(3, Color.rgb(9, 8, 21), Color.rgb(169, 104, 255), Color.rgb(246, 243, 255), Color.rgb(174, 163, 207))
            "layout_classic" -> listOf(4, Color.rgb(16, 17, 18), Color.rgb(225, 185, 85), Color.rgb(250, 247, 238), Color.rgb(190, 180, 155))
            "layout_minimal" -> listOf(2, Color.rgb(8, 9, 12), Color.rgb(239, 64, 84), Color.rgb(249, 244, 245), Color.rgb(176, 151, 157))
            else -> listOf(1, Color.rgb(7, 17, 31), Color.rgb(40, 231, 208), Color.rgb(233, 241, 255), Color.rgb(135, 155, 178))
        }
        // Unpacks the values in the order of the lists above; heroMode is later handed to
        // PremiumHeroBackdropView.
        heroMode = palette[0]; themeBg = palette[1]; themeAccent = palette[2]; themeText = palette[3]; themeMuted = palette[4]
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(18))
        }
        // The ScrollView carries the background colour, and content is its only child, so each
        // screen scrolls as one column.
        setContentView(ScrollView(this).apply { setBackgroundColor(themeBg); addView(content) })
        // A missing or blank token shows the form. A token the panel no longer accepts is found
        // later, when a call's 401 or 403 reaches showError.
        if (prefs.token.isNullOrBlank()) showSignIn(null) else showSignedIn()
        // Runs for either screen on its own worker thread and never blocks the UI.
        checkForUpdate()
        // Asked once only; Android 12 and older grant notifications at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.permissionPromptDone) {
            // Marked done before the request, so the prompt does not return whether the user
            // grants it, denies it or leaves.
            prefs.permissionPromptDone = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so there is one registration while the activity is
        // visible.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(BfmVpnService.ACTION_NATIVE_STATUS)
            addAction(BfmVpnService.ACTION_TUN_STATS)
            addAction(BfmVpnService.ACTION_SESSION_EXPIRED)
        })
    }

    override fun onResume() {
        super.onResume()
        if (!prefs.token.isNullOrBlank()) {
            // Asks the service to broadcast its current status, so the button and status line
            // catch up with changes made while the receiver was off. Only done when signed in.
            startService(Intent(this, BfmVpnService::class.java).setAction(BfmVpnService.ACTION_QUERY_STATUS))
        }
    }

    override fun onStop() {
        // Unregistering a receiver that is not registered throws, so this must mirror onStart
        // exactly.
        unregisterReceiver(receiver)
        super.onStop()
    }

    private fun showSignIn(message: String?) {
        content.removeAllViews()
        // Dropping these references turns the receiver's and showStatus's updates into no-ops, and
        // makes renderServers return early.
        statusView = null; trafficView = null; connectButton = null; serverList = null
        content.addView(label(prefs.appBrandName, 28f, themeText).apply { typeface = Typeface.DEFAULT_BOLD })
        val username = field("Username", InputType.TYPE_CLASS_TEXT)
        val password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        content.addView(username)
        content.addView(password)
        // Only the username is trimmed; the password is sent exactly as typed.
        content.addView(button("Sign in") { signIn(username.text.toString().trim(), password.text.toString()) })
        content.addView(button("Sign in with a code") { startPairing() })
        // Added last, so the message line sits under the buttons.
        addMessageView(message)
    }

    private fun signIn(username: String, password: String) {
        // Stops before any network call when either field is empty.
        if (username.isEmpty() || password.isEmpty()) {
            message("Enter your username and password.")
            return
        }
        message("Signing in…")
        // login runs on a worker thread; its token goes to signedIn on the UI thread, and any
        // failure goes to showError.
        background({ api.login(username, password, deviceId) }) { token -> signedIn(token, username) }
    }

    private fun signedIn(token: String, username: String?) {
        // Saved before showSignedIn, because loadServers, connect, checkService and sendReport
        // each read the token from prefs and return early without it.
        prefs.token = token
        // May be null when pairing returns no username.
        prefs.username = username
        // The device report is informational, so its failure is ignored.
        thread { runCatching { api.reportDeviceInfo(token) } }
        showSignedIn()
    }

    /**
     * Shows the code to approve on the panel and asks for its status every three seconds until
     * it gives a token, expires, or another code replaces it.
     */
    private fun startPairing() {
        // If pairStart fails, the error goes to showError and no polling starts.
        background({ api.pairStart(deviceId) }) { start ->
            val code = start.code
            // The saved code marks this poll as the current one. A newer startPairing overwrites
            // it, and success or expiry clears it; either way this loop ends at its next check.
            prefs.pairingCode = code
            prefs.pairingStartedAt = System.currentTimeMillis()
            // For example, a start at t ms with expiresInSeconds 300 gives a deadline of t +
            // 300000 ms.
            val deadline = prefs.pairingStartedAt + start.expiresInSeconds * 1000L
            thread {
                while (prefs.pairingCode == code) {
                    // Whole seconds, truncated; 125 left shows as 2:05.
                    val left = (deadline - System.currentTimeMillis()) / 1000
                    val status = try {
                        // Past the deadline no request is made, and the null status is handled
                        // below as expired.
                        if (left <= 0) null else {
                            runOnUiThread { message("Enter code $code on the panel · ${left / 60}:${"%02d".format(left % 60)} left") }
                            // The sleep comes before each request, so the first status check
                            // happens three seconds after the code is shown.
                            Thread.sleep(3000)
                            api.pairStatus(deviceId, code)
                        }
                    } catch (e: Exception) {
                        // Any failure, including an interrupted sleep, shows the error and ends
                        // the polling.
                        runOnUiThread { showError(e) }
                        break
                    }
                    // A token ends the loop because the saved code is cleared; signing in then
                    // runs on the UI thread with the username the panel returned.
                    val token = status?.token
                    if (token != null) {
                        prefs.pairingCode = null
                        runOnUiThread { signedIn(token, status.username) }
                    } else if (status == null || status.status == "expired") {
                        // A null status from the deadline also lands here. A pending status
                        // matches neither branch, so the loop sleeps and asks again.
                        prefs.pairingCode = null
                        runOnUiThread { message("Code $code expired. Ask for a new one.") }
                    }
                }
            }
        }
    }

    private fun showSignedIn() {
        content.removeAllViews()
        // The brand name sits over a 150 dp backdrop drawn in the palette's accent.
        val header = FrameLayout(this)
        header.addView(PremiumHeroBackdropView(this, heroMode, themeAccent), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(150)))
        header.addView(label(prefs.appBrandName, 28f, themeText).apply {
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(40), 0, 0)
        })
        content.addView(header)
        // Reads disconnected until the next status broadcast replaces it.
        statusView = label("VPN Disconnected", 16f, themeText).also { content.addView(it) }
        trafficView = label("", 13f, themeMuted).also { content.addView(it) }
        content.addView(LuxeSparklineView(this, themeAccent, themeMuted), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
        // vpnActive survives a visit to the sign-in form, so the label keeps the last state the
        // service reported.
        connectButton = button(if (vpnActive) "Disconnect" else "Connect") { onConnectClicked() }.also { content.addView(it) }
        // Stays empty until loadServers returns and renderServers fills it.
        serverList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { content.addView(it) }
        content.addView(button("Apps outside the VPN") { pickBypassApps() })
        content.addView(Switch(this).apply {
            text = "Small packets (MTU 1280)"
            setTextColor(themeText)
            isChecked = prefs.wireGuardSmallPackets
            // Saved as soon as it changes. Per the service tests, the next tunnel then uses MTU
            // 1280 instead of 1420.
            setOnCheckedChangeListener { _, on -> prefs.wireGuardSmallPackets = on }
        })
        content.addView(button("Check service") { checkService() })
        content.addView(button("Send report") { sendReport() })
        addMessageView(null)
        // Fetched each time this screen is built, so signing in again refreshes the list.
        loadServers()
    }

    /**
     * 1 connected and 0 connecting keep the tunnel active, 2 and failures end it; notices such as
     * 14 leave the button as it is.
     */
    private fun showStatus(code: Int, text: String, serverName: String) {
        // Codes outside these cases, such as 14, leave vpnActive as it was; for example, -3002
        // sets it to false, so the button reads Connect.
        if (code == 0 || code == 1) vpnActive = true else if (code == 2 || code < 0) vpnActive = false
        // The server name is added on a second line only for connected or connecting.
        statusView?.text = if (code == 0 || code == 1) "$text\n$serverName" else text
        connectButton?.text = if (vpnActive) "Disconnect" else "Connect"
    }

    private fun loadServers() {
        // When signed out, nothing is fetched.
        val token = prefs.token ?: return
        background({
            // The sort runs on the worker thread, using the nested comparators; how each one
            // breaks ties is decided inside its own class.
            api.servers(token).sortedWith(NameThenComparator(CityThenComparator(CountryThenComparator(StreamingDescendingComparator()))))
        }) { list ->
            servers = list
            renderServers()
        }
    }

    /** With no server selected, the first of the list is used. */
    private fun selectedServer(): Server? = servers.firstOrNull { it.id == prefs.selectedServerId } ?: servers.firstOrNull()

    private fun renderServers() {
        // Returns when the sign-in form is up, since showSignIn drops serverList.
        val list = serverList ?: return
        list.removeAllViews()
        val selected = selectedServer()
        // Read once per render instead of once per row.
        val favourites = prefs.favourites()
        for (server in servers) {
            // A local favourite gets the star that ApiClient gives the panel's favourites.
            val flag = if (server.id in favourites && !server.flag.startsWith("★")) "★ ${server.flag}" else server.flag
            val city = server.city?.let { " · $it" }.orEmpty()
            val streaming = if (server.streaming) " · Streaming" else ""
            // For example, flag ★ 🌐, name N, city Berlin and streaming give "★ 🌐 N · Berlin ·
            // Streaming". A row equal to the selected server takes the accent colour.
            list.addView(label("$flag ${server.name}$city$streaming", 15f, if (server == selected) themeAccent else themeText).apply {
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener {
                    // Selecting only saves the id and redraws; a running tunnel keeps its server
                    // until the next connect.
                    prefs.selectedServerId = server.id
                    renderServers()
                }
                setOnLongClickListener {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    prefs.toggleFavourite(server.id)
                    renderServers()
                    true
                }
            })
        }
    }

    private fun onConnectClicked() {
        // While active, a tap disconnects with no consent check.
        if (vpnActive) {
            startService(Intent(this, BfmVpnService::class.java).setAction(BfmVpnService.ACTION_DISCONNECT))
            return
        }
        // Android asks the user once for VPN consent; the connect follows its approval.
        val consent = VpnService.prepare(this)
        // prepare returns null while consent is held, so the connect runs at once. Otherwise the
        // system dialog's answer arrives in onActivityResult.
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else connect()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused or cancelled consent does nothing, and the button stays on Connect.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) connect()
    }

    private fun connect() {
        val token = prefs.token ?: return
        // With no servers loaded there is nothing to choose, so only the message is shown.
        val server = selectedServer() ?: return message("No server to connect to.")
        // Started as a foreground service, so the tunnel can keep running after the activity
        // stops. The token, server id and name travel as extras.
        ContextCompat.startForegroundService(this, Intent(this, BfmVpnService::class.java)
            .setAction(BfmVpnService.ACTION_CONNECT)
            .putExtra(BfmVpnService.EXTRA_TOKEN, token)
            .putExtra(BfmVpnService.EXTRA_SERVER_ID, server.id)
            .putExtra(BfmVpnService.EXTRA_SERVER_NAME, server.name))
    }

    private fun pickBypassApps() {
        val apps = InstalledApps.launcherApps(this)
        // chosen starts from the saved set, so saved packages missing from the launcher list are
        // kept on Save. Cancel discards edits, because only Save writes chosen back.
        val chosen = prefs.bypassPackages().toMutableSet()
        AlertDialog.Builder(this)
            .setTitle("Apps outside the VPN")
            .setMultiChoiceItems(apps.map { it.label }.toTypedArray(), apps.map { it.packageName in chosen }.toBooleanArray()) { _, i, on ->
                if (on) chosen.add(apps[i].packageName) else chosen.remove(apps[i].packageName)
            }
            .setPositiveButton("Save") { _, _ -> prefs.setBypassPackages(chosen) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun checkService() {
        val token = prefs.token ?: return
        // listOfNotNull drops a missing account label; with both parts present they are joined by
        // " · ".
        background({ api.piaHealth(token) }) { health -> message(listOfNotNull(health.message, health.accountLabel).joinToString(" · ")) }
    }

    private fun sendReport() {
        val token = prefs.token ?: return
        // Captures what the status line shows at this moment, with a server id of 0 when none is
        // loaded.
        val body = JSONObject()
            .put("status", statusView?.text?.toString().orEmpty())
            .put("server_id", selectedServer()?.id ?: 0)
            .put("app_version", BuildConfig.VERSION_NAME)
        background({ api.reportDiagnostic(token, body) }) { id -> message("Report #$id sent") }
    }

    /** The version check is quiet: a failed config fetch shows nothing. */
    private fun checkForUpdate() {
        // The empty onError replaces showError, so a failed fetch shows nothing.
        background({ api.appConfig() }, {}) { config ->
            val version = config.currentVersion
            // The prompt appears only when the panel names a version that differs from both the
            // running one and the one last dismissed with Later. Later therefore silences only
            // that version.
            if (version.isNotBlank() && version != BuildConfig.VERSION_NAME && version != prefs.dismissedUpdateVersion) {
                AlertDialog.Builder(this)
                    .setTitle("Update available")
                    .setMessage(config.updateMessage)
                    .setPositiveButton("Update") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.updateUrl))) }
                    .setNegativeButton("Later") { _, _ -> prefs.dismissedUpdateVersion = version }
                    .show()
            }
        }
    }

    /**
     * Starts work on a new thread, and then either onError or done runs on the UI thread. done is
     * outside the try, so its own exceptions do not reach onError. A result that arrives after the
     * screen has changed still runs done.
     */
    private fun <T> background(work: () -> T, onError: (Exception) -> Unit = ::showError, done: (T) -> Unit) {
        thread {
            val result = try {
                work()
            } catch (e: Exception) {
                runOnUiThread { onError(e) }
                // Leaves only the thread lambda, which skips done.
                return@thread
            }
            runOnUiThread { done(result) }
        }
    }

    /**
     * Shows the panel's error code, else the error's message. A 401 or 403 means the panel no
     * longer takes the token, so it is cleared and the sign-in form returns.
     */
    private fun showError(error: Exception) {
        // The panel's error code comes first. An exception with no message shows its class name,
        // for example SocketTimeoutException.
        val text = (error as? ApiHttpException)?.errorCode() ?: error.message ?: error.javaClass.simpleName
        val status = (error as? ApiHttpException)?.statusCode
        // Checking the token keeps a second 401 from rebuilding the form once the token is already
        // gone.
        if ((status == 401 || status == 403) && prefs.token != null) {
            prefs.token = null
            showSignIn(text)
        } else {
            message(text)
        }
    }

    private fun addMessageView(text: String?) {
        // Each screen replaces messageView, so message() writes to the line on the current screen.
        messageView = label(text.orEmpty(), 14f, themeMuted).apply { setPadding(0, dp(12), 0, 0) }
        content.addView(messageView)
    }

    private fun message(text: String) {
        // Touches a view, so it must run on the UI thread; workers reach it through runOnUiThread.
        messageView.text = text
    }

    private fun label(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
    }

    private fun field(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setSingleLine()
        setTextColor(themeText)
        setHintTextColor(themeMuted)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setTextColor(themeBg)
        background = GradientDrawable().apply {
            setColor(themeAccent)
            cornerRadius = dp(14).toFloat()
        }
        // Each button is full width and 52 dp tall, with 10 dp above it.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) }
        setOnClickListener { onClick() }
    }

    /**
     * For example, 14 dp at density 2.75 is 38.5, which toInt truncates to 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        // Matched in onActivityResult to tell the VPN consent result apart.
        const val REQUEST_VPN = 1
        const val REQUEST_NOTIFICATIONS = 2
    }
}
