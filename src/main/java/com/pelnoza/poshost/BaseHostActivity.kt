/*
 * Hosts a full-screen WebView that runs the bundled POS web UI for the terminal profile a subclass
 * supplies, and exposes native printer, scanner, update and install objects to the page through
 * one JavaScript bridge object. onCreate first settles configuration from ConfigStore and, when
 * allowed, from the launching Intent; if nothing is configured it hands off to the config screen
 * and stops. Otherwise it builds the view, the WebView settings and the bridge. Self-host profiles
 * then start the in-process core on a background thread and load the page only after health probes
 * (and menu probes, when cloud credentials exist) succeed or time out, while other profiles load
 * at once. loadWebViewOnce, guarded by a volatile flag, makes sure the page loads once;
 * onPageFinished pushes role and LAN settings into localStorage before injecting the bridge shim;
 * onResume acts as a watchdog that restarts an unhealthy core.
 */
package com.pelnoza.poshost

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.HttpsUpdateTransport

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * POS 终端壳: 全屏 WebView 承载 posui, 通过 __PosHostNative 桥接打印机/扫码枪/升级。
 * - 未配置时拉起 ConfigActivity; 配置保存在 ConfigStore。
 * - self-host 角色在进程内启动本机核(127.0.0.1), 就绪后再加载页面。
 */
abstract class BaseHostActivity : AppCompatActivity() {

    /**
     * Supplied by the subclass; it decides waiter pairing, the config check, whether a local core
     * runs and the role string used for orientation and the page.
     */
    protected abstract val terminalAppProfile: TerminalAppProfile
    /**
     * Null or unavailable means no in-process core can start; startCoreAndLoad then loads the UI
     * directly and the onResume watchdog stays idle.
     */
    protected abstract val localCoreRuntime: LocalCoreRuntime?

    private lateinit var webView: WebView
    /**
     * These lateinit fields are assigned only after the config check in onCreate; when onCreate
     * returns early they stay unset, which is why onActivityResult checks isInitialized and
     * onDestroy wraps each use in runCatching.
     */
    private lateinit var bridge: PosBridge
    private lateinit var printer: ZkcPrinter
    private lateinit var scanner: ZkcScanner
    private lateinit var renderer: ReceiptRenderer
    private lateinit var configStore: ConfigStore
    /**
     * Lets the core boot thread hand the page load back to the main thread, where the WebView must
     * be touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 由核启动线程与主线程共同访问, 需保证跨线程可见。
    @Volatile
    private var webViewLoaded = false

    /**
     * 读一个 seed asset(随 APK 打包的菜单/收银员种子)为 JSON 文本; 资产缺失/读取异常一律回空串,
     * 核会跳过该 seed, 不中断启动。
     */
    private fun readSeedAsset(name: String): String = try {
        // Reads the whole asset into memory; use closes the reader even if readText throws.
        assets.open(name).bufferedReader().use { it.readText() }
    } catch (e: Throwable) {
        // Throwable is caught, not just IOException, so any failure turns into an empty seed
        // instead of aborting startup.
        Log.w(TAG, "seed asset '$name' not bundled or unreadable (${e.message}); core will skip this seed")
        ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configStore = ConfigStore(this)
        // 仅在允许外部运行时覆盖时才读取 Intent 的 data/extra。
        val intentForRuntimeConfig = intent.takeIf { externalRuntimeOverridesAllowed(applicationInfo.flags) }

        // 服务员端: 配对链接中的主机/端口落库, 成功后记下待登记的配对凭证。
        if (terminalAppProfile == TerminalAppProfile.WAITER) {
            // Null when runtime overrides are not allowed, so pairing is skipped entirely in that
            // case.
            val intentUrl: String? = intentForRuntimeConfig?.dataString
            parseWaiterPairingLink(intentUrl)?.let { pairing ->
                if (configStore.save(
                        pairing.host,
                        null,
                        pairing.port,
                        "paired waiter",
                        terminalRole = "waiter",
                    )
                ) {
                    // Kept only when save reports success; it is registered later, on its own
                    // thread, after the rest of the runtime config is read.
                    pendingWaiterPairing = pairing
                }
            }
        }

        // 无 url extra 且 ConfigStore 未为当前角色配置 -> 拉起配置页。
        val scanUrl: String? = intentForRuntimeConfig?.getStringExtra("url")
        // A nonblank url extra bypasses the config check even when ConfigStore has nothing for
        // this profile.
        if (scanUrl.isNullOrBlank() && !configStore.isConfiguredFor(terminalAppProfile)) {
            Log.i(TAG, "first run & no config -> launch app-owned ConfigActivity")
            // Returns before any view, bridge or hardware object is created; the result comes back
            // through onActivityResult, which recreates or finishes the activity.
            startActivityForResult(configActivityIntent(), RECONFIG_REQUEST)
            return
        }

        // 角色 & 店核地址。
        selfHost = terminalAppProfile.runsLocalCore
        // damoRole drives screen orientation, the bridge's terminal role and the damoRole value
        // written into localStorage on each page finish.
        damoRole = terminalAppProfile.damoRole
        applyRoleOrientation()
        // The same port is used to start the core, to build the loopback base URL and by every
        // health, login and menu probe.
        corePort = configStore.lanPort()
        // posui 经 WebViewAssetLoader 从 appassets 域加载。
        startUrl = APP_POSUI_URL
        if (selfHost) {
            lanBaseUrl = "http://127.0.0.1:$corePort"
            // cloudBase/licenseToken: extra 优先, 其次 ConfigStore, 都没有则为空(核跳过云)。
            cloudBase = (intentForRuntimeConfig?.getStringExtra("cloudBase")?.takeIf { it.isNotBlank() }
                ?: configStore.cloudBase()).orEmpty()
            // Same precedence as cloudBase: a nonblank extra wins, then the stored value, then an
            // empty string.
            licenseToken = (intentForRuntimeConfig?.getStringExtra("licenseToken")?.takeIf { it.isNotBlank() }
                ?: configStore.licenseToken()).orEmpty()
        } else {
            // Keeps the default base URL when the store cannot derive one.
            lanBaseUrl = configStore.derivedLanBaseUrl() ?: lanBaseUrl
        }
        // Overrides are applied after the role defaults but before the bridge is built below, so
        // the bridge receives the final lanBaseUrl.
        scanUrl?.takeIf { it.isNotBlank() }?.let { startUrl = it }
        // This extra can replace even the self-host loopback URL, and it also wins over the stored
        // value for clients.
        intentForRuntimeConfig?.getStringExtra("lanBaseUrl")?.takeIf { it.isNotBlank() }?.let { lanBaseUrl = it }

        // 配对凭证异步向配对主机登记, 失败不阻塞界面。
        pendingWaiterPairing?.let { p -> Thread { registerWaiterPairing(p) }.start() }

        // Without an allowed Intent, dryRun is false and localMode is true.
        val dryRun: Boolean = intentForRuntimeConfig?.getBooleanExtra("dryRun", false) ?: false
        localMode = intentForRuntimeConfig?.getBooleanExtra("localMode", true) ?: true
        // 屏幕常亮。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Kiosk 沉浸: 隐藏状态栏与导航栏。
        applyKioskBars()

        // 根布局: 全屏 WebView + 顶部一条长按重配触发条。
        val root = android.widget.FrameLayout(this)
        // The WebView is added first so the reconfigure strip added next sits above it and catches
        // long presses along the top edge.
        webView = WebView(this)
        root.addView(
            webView,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Must follow the WebView addView call; in a FrameLayout the later child is drawn on top.
        installReconfigureGesture(root)
        setContentView(root)

        // onPageFinished reads bridge, which is assigned further down; this holds because no page
        // is loaded until after the bridge and its JavaScript interface are in place.
        configureWebView()

        // Created here but bound later, at a point that depends on the role.
        printer = ZkcPrinter(this)
        // 二维码优先用 QrEncoder 生成, 失败时回退到打印机自带的生成。
        renderer = ReceiptRenderer { data, width, height ->
            QrEncoder.encode(data, maxOf(width, height)) ?: printer.createQrCode(data, width, height)
        }
        // Registered right away so scan results can arrive before the page loads.
        scanner = ZkcScanner(this)
        scanner.register()
        val archiveInspector = AndroidArchiveInspector(this)
        // Version code and name of this installed package are passed to the bridge, presumably for
        // update comparisons.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older devices fall back to the deprecated int
        // versionCode widened to Long.
        val currentVersionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
            }
        // Checks downloaded packages against this app's own package name.
        val updateManager = AppUpdateManager(
            cacheDir = cacheDir,
            transport = HttpsUpdateTransport(),
            archiveInspector = archiveInspector,
            expectedPackageName = packageName,
        )
        bridge =
            PosBridge(
                webView,
                printer,
                renderer,
                scanner,
                updateManager,
                archiveInspector = archiveInspector,
                apkInstaller = ApkInstaller(this),
                terminalRole = damoRole,
                installedVersionCode = currentVersionCode,
                installedVersionName = packageInfo.versionName.orEmpty(),
                lanBaseUrl = lanBaseUrl,
                localCoreRuntime = localCoreRuntime,
            )
        // Set after construction because dryRun is a mutable bridge property, not a constructor
        // argument.
        bridge.dryRun = dryRun
        // Registered before any loadUrl, so the native object is present from the first page
        // onward.
        webView.addJavascriptInterface(BridgeEntry(bridge), PosBridge.NATIVE_OBJECT)

        // 打印机服务就绪后初始化打印模块。
        printer.onReady = { ready ->
            runOnUiThread {
                // The callback is marshalled onto the UI thread before it logs or touches the
                // printer.
                Log.i(TAG, "printer.onReady=$ready bound=${printer.isBound}")
                if (ready) {
                    // Init failures are only logged; the page and bridge keep running without an
                    // initialized printer module.
                    runCatching {
                        printer.setModuleForPrint()
                        printer.printerInit()
                    }.onFailure { Log.w(TAG, "printerInit: ${it.message}") }
                }
            }
        }

        if (selfHost) {
            // 本机核: 先 bind 打印机, 再起核, 核就绪后才加载页面。
            Log.i(TAG, "bindService for printer+scanner ...")
            // Binding starts before the core boots; the page load waits for the boot thread, not
            // for the printer.
            printer.bind()
            Log.i(TAG, "role=self-host: booting in-process core on 127.0.0.1:$corePort before loadUrl")
            startCoreAndLoad(dryRun)
        } else {
            // 客户端: 立即加载页面, 下一轮 UI 再 bind 打印机。
            Log.i(
                TAG,
                "role=client(waiter?): loadUrl($startUrl), lanBaseUrl=$lanBaseUrl, dryRun=$dryRun, " +
                    "localMode=$localMode, damoRole=$damoRole",
            )
            // Clients load immediately; no core probe is made.
            loadWebViewOnce()
            // post defers the bind until the main thread has finished the current work, so the
            // load request is issued first.
            webView.post {
                Log.i(TAG, "waiter first load requested -> bindService for printer+scanner")
                printer.bind()
            }
        }
    }

    // 配对链接解出的凭证; onCreate 后段异步向配对主机登记。
    private var pendingWaiterPairing: WaiterPairingLink? = null

    // 按角色固定方向: 服务员竖屏, 其余横屏。
    private fun applyRoleOrientation() {
        // Only the "waiter" role gets portrait; every other role, including the default "cashier",
        // gets landscape.
        requestedOrientation =
            if (damoRole == "waiter")
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        Log.i(TAG, "orientation applied for damoRole=$damoRole -> requested=$requestedOrientation")
    }

    /**
     * Default true; when false, onPageFinished skips the LAN keys and startupUrlWithLanBase leaves
     * the URL unchanged.
     */
    private var localMode: Boolean = true

    /**
     * Replaced in onCreate by the loopback URL, the stored value or an Intent extra, depending on
     * role.
     */
    private var lanBaseUrl: String = DEFAULT_LAN_BASE_URL

    // 本机核端口与当前角色。
    private var corePort: Int = SELF_LOCAL_CORE_PORT_DEFAULT
    /**
     * Overwritten from the profile in onCreate before any use.
     */
    private var damoRole: String = "cashier"

    // 仅 self-host 使用; 空=未配置态(核跳过云)。
    private var cloudBase: String = ""
    /**
     * Only its length is logged, never the value.
     */
    private var licenseToken: String = ""
    /**
     * Replaced by the bundled posui URL in onCreate, and then by a nonblank url extra if one is
     * present.
     */
    private var startUrl: String = DEFAULT_URL
    /**
     * Set from the profile; it gates the core boot path and the onResume watchdog.
     */
    private var selfHost: Boolean = false

    // 把 appassets 域的请求映射到 APK 内的 posui 资源。
    private var assetLoader: WebViewAssetLoader? = null

    /**
     * Constants shared by the boot, probe and asset-loading code.
     */
    companion object {
        private const val TAG = "PosHost"
        private const val DEFAULT_URL = "http://192.168.3.88:9200"

        // 配置页请求码
        private const val RECONFIG_REQUEST = BaseConfigActivity.REQUEST_CODE

        // 本机核默认端口。
        private const val SELF_LOCAL_CORE_PORT_DEFAULT = ConfigStore.DEFAULT_LAN_PORT

        // 本机核探针用的种子收银员账号, 仅用于判断菜单是否已播入。
        private const val PROBE_USER = "CHINDA09"
        private const val PROBE_PASS = "123456"

        // lanBaseUrl 的默认值。
        private const val DEFAULT_LAN_BASE_URL = "http://192.168.3.88:9275"
        /**
         * This is WebViewAssetLoader's default domain; the builder below sets no other domain, so
         * requests to this host are the ones it intercepts.
         */
        private const val APP_POSUI_HOST = "appassets.androidplatform.net"
        /**
         * The /assets/ prefix is served by AssetsPathHandler, so this URL maps to the APK asset
         * posui/index.html.
         */
        private const val APP_POSUI_URL = "http://$APP_POSUI_HOST/assets/posui/index.html"

        // self-host 种子 asset; 缺失/读异常 -> 空串。
        private const val SEED_MENU_ASSET = "seed/menu-snapshot-store33.json"

        /**
         * Like the menu seed, read on the main thread just before the boot thread starts; a
         * missing file yields an empty string.
         */
        private const val SEED_CASHIER_ASSET = "seed/cashiers-snapshot-store33.json"
    }

    /**
     * 在后台线程启动本机核, 等待健康检查(有云端凭据时再等菜单入库), 然后回主线程加载页面。
     * 原生核不可用时直接加载页面。
     */
    private fun startCoreAndLoad(dryRun: Boolean) {
        // Read once into a local so the availability check and the boot thread use the same
        // instance.
        val runtime = localCoreRuntime
        if (runtime == null || !runtime.isAvailable()) {
            Log.e(TAG, "self-host: native core unavailable (${runtime?.loadError()?.message}); loading UI anyway")
            loadWebViewOnce()
            return
        }
        // The database lives in app-private storage under filesDir; the watchdog rebuilds the same
        // path.
        val dbPath = File(filesDir, "pelnoza-pos.sqlite3").path
        // 同时有 cloudBase 与 licenseToken 才等待菜单入库。
        val cloudLive = cloudBase.isNotBlank() && licenseToken.isNotBlank()
        // Seeds are read before the thread starts, so their file I/O runs on the calling main
        // thread.
        val seedMenu = readSeedAsset(SEED_MENU_ASSET)
        val seedCashiers = readSeedAsset(SEED_CASHIER_ASSET)
        // A daemon thread does not keep the process alive; the page load is posted back to the
        // main handler when it is done.
        Thread {
            try {
                Log.i(TAG, "self-host: PosCore.startCore(db=$dbPath, port=$corePort, cloud=${if (cloudBase.isBlank()) "<offline>" else cloudBase}, license=${if (licenseToken.isBlank()) "<none>" else "set(${licenseToken.length})"}, seedMenu=${seedMenu.length}B, seedCashiers=${seedCashiers.length}B)")
                // A throw here is logged, and the health wait still runs, so a failed start simply
                // times out and the UI loads anyway.
                runtime.startCore(dbPath, corePort, cloudBase, licenseToken, seedMenu, seedCashiers)
            } catch (t: Throwable) {
                Log.e(TAG, "self-host: startCore threw: ${t.message}", t)
            }
            // Up to 20 seconds of waiting; a false result changes nothing except the log.
            val healthy = waitForCoreHealth(20_000L)
            Log.i(TAG, "self-host: core health ready=$healthy")
            // 超时只记日志, 页面照常加载。
            if (cloudLive) {
                // Adds up to 25 more seconds only when both cloud values are set, so the worst
                // case before loading is roughly 45 seconds plus probe time.
                val seeded = waitForMenuIngested(25_000L)
                Log.i(TAG, "self-host: menu ingested=$seeded -> loadUrl")
            }
            // Posted to the main looper because loadWebViewOnce touches the WebView.
            mainHandler.post { loadWebViewOnce() }
        }.apply { name = "pos-core-boot"; isDaemon = true }.start()
    }

    /** 轮询 /lan/health 直到 2xx 或超时; 被中断回 false。 */
    private fun waitForCoreHealth(timeoutMs: Long): Boolean {
        // Wall-clock deadline; each probe can itself take up to its 800 ms timeouts, so the real
        // wait can overrun the deadline a little.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (probeCoreHealth()) return true
            // With a 20000 ms budget and 300 ms sleeps this makes on the order of sixty probes; an
            // interrupt ends the wait with false immediately.
            try { Thread.sleep(300L) } catch (_: InterruptedException) { return false }
        }
        // One last probe after the loop, so a core that comes up right at the deadline still
        // counts.
        return probeCoreHealth() // 超时后再探一次
    }

    /** 轮询菜单是否已播入(见 probeMenuHasData) 直到成功或超时; 被中断回 false。 */
    private fun waitForMenuIngested(timeoutMs: Long): Boolean {
        // Same pattern as waitForCoreHealth, with a 500 ms pause because each attempt is a login
        // plus a menu fetch.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (probeMenuHasData()) return true
            try { Thread.sleep(500L) } catch (_: InterruptedException) { return false }
        }
        return probeMenuHasData() // 超时后再探一次
    }

    /** 单次探测: 登录拿 token -> GET /lan/menu 含至少 1 个商品对象即真; 失败一律 false。 */
    private fun probeMenuHasData(): Boolean {
        return try {
            // A missing or blank token counts as not seeded yet, so the loop keeps polling.
            val token = probeLoginToken(PROBE_USER, PROBE_PASS)?.takeIf { it.isNotBlank() } ?: return false
            val menuBody = httpGet("http://127.0.0.1:$corePort/lan/menu", token) ?: return false
            // products 数组里有对象 -> 菜单已播入且非空。
            Regex("\"products\"\\s*:\\s*\\[\\s*\\{").containsMatchIn(menuBody)
        } catch (_: Throwable) {
            // Any exception, including a malformed URL or a refused connection, is reported as no
            // data.
            false
        }
    }

    /** 向配对主机 GET /pair/waiter 登记本机(pin/token/设备号/名称/本机 IP); 失败只记日志。 */
    private fun registerWaiterPairing(pairing: WaiterPairingLink) {
        // Runs on a plain background thread started in onCreate; nothing waits for its result.
        try {
            // 设备号: ANDROID_ID, 取不到则用机型。
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() } ?: Build.MODEL
            // Every value is form-encoded in UTF-8, so spaces and symbols in the model name
            // survive the query string.
            val query = listOf(
                "pin" to pairing.pin,
                "token" to pairing.token,
                "device_id" to "waiter-$deviceId",
                "name" to Build.MODEL,
                "client_host" to (currentLanIpv4() ?: ""),
            ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
            // The host and port come from the parsed pairing link, not from ConfigStore.
            val conn = (URL("http://${pairing.host}:${pairing.port}/pair/waiter?$query").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000; readTimeout = 3000
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Reading responseCode sends the request; the body is closed unread, and only the
                // status is logged.
                val code = conn.responseCode
                conn.inputStream?.close()
                Log.i(TAG, "waiter pairing registration http=$code device=${Build.MODEL}")
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "waiter pairing registration failed: ${e.message}")
        }
    }

    /** POST /lan/auth/login -> 响应中的 "token"; 非 2xx/失败回 null。 */
    private fun probeLoginToken(user: String, pass: String): String? {
        // Short 1.5 second timeouts keep a single menu probe from stalling the 500 ms polling loop
        // for long.
        return try {
            val conn = (URL("http://127.0.0.1:$corePort/lan/auth/login").openConnection() as HttpURLConnection).apply {
                connectTimeout = 1500; readTimeout = 1500
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write("""{"username":"$user","password":"$pass"}""".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // On non-2xx the error stream is read instead, although its content is then discarded.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
            // Takes the first "token" string value in the body; for {"token":"abc"} the result is
            // abc.
            if (code !in 200..299 || body.isNullOrEmpty()) null
            else Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        } catch (_: Throwable) {
            null
        }
    }

    /** GET url(带 Bearer) -> 2xx 时返回 body, 否则/失败回 null。 */
    private fun httpGet(url: String, token: String): String? {
        // Used by the menu probe with the token obtained from probeLoginToken.
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1500; readTimeout = 1500
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
            }
            val code = conn.responseCode
            // A non-2xx status returns null without reading any body.
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            conn.disconnect()
            body
        } catch (_: Throwable) {
            null
        }
    }

    /** 单次 GET /lan/health: 2xx -> true。任何异常(含拒连)/非 2xx -> false。 */
    private fun probeCoreHealth(): Boolean {
        // 800 ms timeouts keep each health attempt short relative to the 300 ms polling interval.
        return try {
            val conn = (URL("http://127.0.0.1:$corePort/lan/health").openConnection() as HttpURLConnection).apply {
                connectTimeout = 800; readTimeout = 800
                requestMethod = "GET"
            }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (_: Throwable) {
            // A refused connection while the core is still starting lands here, so the caller
            // keeps polling.
            false
        }
    }

    /**
     * Every call site runs on the main thread, so the check and set do not race; the volatile flag
     * lets the onResume watchdog see the value.
     */
    private fun loadWebViewOnce() {
        if (webViewLoaded) return
        webViewLoaded = true
        val loadUrl = startupUrlWithLanBase()
        Log.i(TAG, "loadUrl($loadUrl), lanBaseUrl=$lanBaseUrl, localMode=$localMode, selfHost=$selfHost")
        webView.loadUrl(loadUrl)
    }

    private fun startupUrlWithLanBase(): String {
        if (!localMode) return startUrl
        // 只有服务员端在 URL 上附带 lanBaseUrl。
        if (terminalAppProfile != TerminalAppProfile.WAITER) return startUrl
        return android.net.Uri.parse(startUrl).buildUpon()
            .appendQueryParameter("lanBaseUrl", lanBaseUrl)
            .build()
            .toString()
    }

    /**
     * Called again from onResume and on focus gain, because the system clears these visibility
     * flags when bars are revealed.
     */
    private fun applyKioskBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }

    /**
     * 隐藏重配入口: 顶部一条 72dp 高的长按触发条, 长按弹确认框, 确认后打开 ConfigActivity。
     */
    private fun installReconfigureGesture(root: android.widget.FrameLayout) {
        // A transparent view with no content; only its long-press handler matters.
        val trigger = android.view.View(this).apply {
            isLongClickable = true
            setOnLongClickListener {
                AlertDialog.Builder(this@BaseHostActivity)
                    .setTitle("重新配置店核地址?")
                    .setMessage("当前:$startUrl")
                    .setPositiveButton("去配置") { _, _ ->
                        startActivityForResult(configActivityIntent(), RECONFIG_REQUEST)
                    }
                    .setNegativeButton("取消", null)
                    .show()
                // Returning true consumes the long press so it is not passed on to the WebView
                // beneath.
                true
            }
        }
        // Converts 72dp to pixels; at density 2.0 the strip is 144 px tall.
        val h = (72 * resources.displayMetrics.density).toInt()
        root.addView(
            trigger,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                h
            )
        )
    }

    /**
     * Runs both for scanner results and for the config screen result, whichever request code
     * arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 先交给扫码器处理; 不是扫码结果才看配置页结果。
        if (::scanner.isInitialized && scanner.handleActivityResult(requestCode, resultCode, data)) return
        if (requestCode == RECONFIG_REQUEST) {
            // A saved config recreates the activity, so onCreate rereads everything from
            // ConfigStore.
            if (resultCode == RESULT_OK && configStore.isConfiguredFor(terminalAppProfile)) {
                Log.i(TAG, "config saved -> recreate with ${configStore.derivedStartUrl()}")
                recreate()
            } else if (!configStore.isConfiguredFor(terminalAppProfile)) {
                Log.w(TAG, "config cancelled & still unconfigured -> finish")
                finish()
            }
        }
    }

    /** 打开本应用自己的配置页。 */
    private fun configActivityIntent(): Intent = Intent().apply {
        // Resolved by class name string, so this activity does not reference the config class
        // directly.
        setClassName(this@BaseHostActivity, "com.pelnoza.poshost.ConfigActivity")
    }

    /**
     * recreate reruns onCreate, which reads the replaced Intent and reapplies all overrides.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 新 Intent 替换当前 Intent 并重建。
        if (intent != null) {
            setIntent(intent)
            recreate()
        }
    }

    /**
     * Settings are applied before any page load so the first page already runs with them.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun configureWebView() {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            // Appends host identifiers to the platform user agent; a null agent becomes an empty
            // prefix.
            userAgentString =
                (userAgentString ?: "") + " PelnozaPosHost/0.1 PELNOZA-POS-V5/Android-Host"
        }

        // 仅在可调试构建中开启 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // /assets/ 直接读 APK 资源; 其余路径走 SpaFallbackPathHandler(缺失时回退 index.html)。
        assetLoader = WebViewAssetLoader.Builder()
            .setHttpAllowed(true)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/", SpaFallbackPathHandler(applicationContext))
            .build()

        // Forwards page console output to logcat; returning true marks each message as handled.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Log.i("PosHostWeb", "${cm.messageLevel()} ${cm.message()} @${cm.sourceId()}:${cm.lineNumber()}")
                return true
            }
        }

        // - shouldInterceptRequest: 交给 assetLoader, 不匹配时返回 null 走常规网络。
        // - shouldOverrideUrlLoading 永返 false: 所有导航留在 WebView 内。
        // - onPageFinished: 写入 damoRole 与本地模式配置, 再注入桥接垫片。
        webView.webViewClient = object : WebViewClient() {
            // A null result means no path handler matched, and the request goes to the network as
            // usual.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader?.shouldInterceptRequest(request.url)

            // Runs on every finished page load, so the keys and the shim are written again after
            // each navigation or reload.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "onPageFinished: $url (localMode=$localMode, damoRole=$damoRole)")
                // JSONObject.quote produces a valid JavaScript string literal, so quotes in the
                // role cannot break the script.
                view.evaluateJavascript("try{localStorage.setItem('damoRole', ${JSONObject.quote(damoRole)});}catch(e){}", null)
                // The event is dispatched after the keys are stored so page listeners read the new
                // values.
                if (localMode) {
                    view.evaluateJavascript(
                        "try{localStorage.setItem('pelnoza_lan_base_url', ${JSONObject.quote(lanBaseUrl)});" +
                            "localStorage.setItem('pelnoza_lan_mode','1');" +
                            "localStorage.setItem('damoLocalMode','1');" +
                            "window.dispatchEvent(new Event('pelnoza-runtime-config'));}catch(e){}",
                        null,
                    )
                } else {
                    Log.i(TAG, "localMode=false: skip local-core injection, pos-ui uses its default V3 backend")
                }
                // The shim is injected last, after the role and LAN keys, so it sees the updated
                // localStorage.
                view.evaluateJavascript(bridge.injectedShim()) { result ->
                    Log.i(TAG, "shim injected -> $result")
                }
            }

            // Returning false keeps every navigation, including external links, inside this
            // WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = false
        }
    }

    /**
     * Kiosk flags are reapplied first, because returning from another screen can restore the bars.
     */
    override fun onResume() {
        super.onResume()
        applyKioskBars()
        // 看门狗: 回到前台时探测本机核, 不健康则在后台重新 startCore。
        val runtime = localCoreRuntime
        // Skipped during the initial boot, since webViewLoaded stays false until the boot thread
        // has posted the load.
        if (selfHost && webViewLoaded && runtime != null && runtime.isAvailable()) {
            Thread {
                // A single probe; a healthy core means nothing more is done.
                if (!probeCoreHealth()) {
                    Log.w(TAG, "watchdog: self-host core health down -> re-invoke startCore")
                    val dbPath = File(filesDir, "pelnoza-pos.sqlite3").path
                    val menu = readSeedAsset(SEED_MENU_ASSET)
                    try {
                        // Restarts with the same database, port, cloud values and freshly read
                        // seeds as the initial boot.
                        runtime.startCore(dbPath, corePort, cloudBase, licenseToken, menu, readSeedAsset(SEED_CASHIER_ASSET))
                    } catch (t: Throwable) {
                        Log.e(TAG, "watchdog: startCore threw: ${t.message}", t)
                    }
                }
            }.apply { name = "pos-core-watchdog"; isDaemon = true }.start()
        }
    }

    /**
     * Each step is isolated so an unset lateinit field after an early onCreate return cannot stop
     * the others or super.onDestroy.
     */
    override fun onDestroy() {
        runCatching { scanner.detach() }
        runCatching { printer.unbind() }
        runCatching {
            (webView.parent as? android.view.ViewGroup)?.removeView(webView)
            // The WebView is detached from its parent before destroy.
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Also reapplied when the window regains focus, for example after the reconfigure dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyKioskBars()
    }

    /**
     * Exposes only invoke to JavaScript; WebView calls JavascriptInterface methods on a background
     * thread, not the main thread.
     */
    class BridgeEntry(private val delegate: PosBridge) {
        /**
         * The result string is returned synchronously to the calling script; a JSONException from
         * the delegate propagates to the WebView.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun invoke(command: String, payloadJson: String, requestId: String): String =
            delegate.invoke(command, payloadJson, requestId)
    }

    /**
     * SPA 兜底 PathHandler: 存在的 posui 资源按扩展名给出 MIME 直接返回;
     * 缺失或目录路径 -> 返回经 withEmbeddedSpaBase 处理的 index.html; index.html 也缺失则回 null。
     */
    private class SpaFallbackPathHandler(private val context: Context) : WebViewAssetLoader.PathHandler {
        /**
         * Gets the path left after the "/" prefix match; for example "/app.js" is served from the
         * asset posui/app.js.
         */
        override fun handle(path: String): WebResourceResponse? {
            val rel = path.trimStart('/')
            // An empty path or one ending in "/" skips the file lookup and goes straight to
            // index.html.
            if (rel.isNotEmpty() && !rel.endsWith("/")) {
                try {
                    val stream = context.assets.open("posui/$rel")
                    // A null encoding leaves the charset for the WebView to determine.
                    return WebResourceResponse(guessMimeType(rel), null, stream)
                } catch (_: IOException) {
                    // 资源缺失 -> 走 SPA 兜底
                }
            }
            return try {
                // The SPA fallback: any missing path, such as "/orders/12", gets index.html so
                // client-side routing can handle it.
                val html = context.assets.open("posui/index.html").bufferedReader().use { it.readText() }
                val embedded = withEmbeddedSpaBase(html).toByteArray(Charsets.UTF_8)
                WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(embedded))
            } catch (_: IOException) {
                // With no index.html either, null lets the request fall through to the network.
                null
            }
        }

        private fun guessMimeType(rel: String): String {
            // Only the last path segment is checked; "dir.v1/file" has no extension, so it gets
            // application/octet-stream, while "a.B.WOFF2" maps to font/woff2.
            val ext = rel.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return when (ext) {
                "html", "htm" -> "text/html"
                "css" -> "text/css"
                "js", "mjs" -> "text/javascript"
                "json", "map" -> "application/json"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "ico" -> "image/x-icon"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ttf" -> "font/ttf"
                "otf" -> "font/otf"
                "eot" -> "application/vnd.ms-fontobject"
                "wasm" -> "application/wasm"
                "webp" -> "image/webp"
                "txt" -> "text/plain"
                else -> "application/octet-stream"
            }
        }
    }
}
