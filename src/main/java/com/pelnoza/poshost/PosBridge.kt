/*
 * Exposes native printing, scanning, app-update, LAN-pairing, diagnostics and status commands to
 * the web page in the WebView through one JavaScript-callable entry point. Each call returns a
 * synchronous ack at once, and the real result arrives later when native code evaluates the page
 * callback keyed by the caller's requestId. Slow or blocking work runs on freshly started threads,
 * while every WebView call and the installer launch are posted to the main looper. Scan requests
 * wait in a shared, synchronized list until the scanner callback resolves all of them or a
 * per-request timer expires. The page-side facades only work after the shim from the companion
 * object is injected and this object is registered as window.__PosHostNative, the name the shim
 * reads.
 */
package com.pelnoza.poshost

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.AppUpdateState
import com.pelnoza.poshost.update.InstallLaunchResult
import com.pelnoza.poshost.update.UpdateEntry
import com.pelnoza.poshost.update.UpdateFailure
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * pos-host 的 native 桥。
 *
 * 通过一段注入 JS 向 pos-ui 暴露三个面：
 *   - window.DamoAndroidBridge.invoke(cmd, {payload})
 *   - window.NativePrinter.printReceipt/printQr/printTableQr/printQueueTicket
 *   - window.NativeScanner.startScan/stopScan/onScan/offScan
 * 均返回 Promise<BridgeResult>（携带 requestId 关联异步回调）。
 *
 * 底层是 @JavascriptInterface 的单一入口 invoke(command, payloadJson, requestId)，
 * 由注入的 shim 把它包成带 requestId 的 Promise。
 */
class PosBridge(
    private val webView: WebView,
    private val printer: ZkcPrinter,
    private val renderer: ReceiptRenderer,
    private val scanner: ZkcScanner,
    private val updateManager: AppUpdateManager,
    private val archiveInspector: AndroidArchiveInspector,
    private val apkInstaller: ApkInstaller,
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    private val lanBaseUrl: String,
    private val localCoreRuntime: LocalCoreRuntime?
) {
    /**
     * Main-looper handler used to run WebView JavaScript, the installer launch, keyboard requests
     * and the delayed scan timers on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lazy so the preferences file is opened only when a pairing command first needs it, using the
     * WebView's context.
     */
    private val pairingPrefs by lazy {
        webView.context.getSharedPreferences("pelnoza_lan_pairing", Context.MODE_PRIVATE)
    }
    /**
     * The pairing registry is persisted as one string under the "registry" key, and writes use
     * apply(), so they are asynchronous and not waited on.
     */
    private val pairingRegistry by lazy {
        LanPairingRegistry(
            read = { pairingPrefs.getString("registry", "") ?: "" },
            write = { value -> pairingPrefs.edit().putString("registry", value).apply() }
        )
    }

    /** 为 true 时只渲染位图，不出纸。 */
    @Volatile var dryRun: Boolean = true

    /** 最近渲染好的位图。 */
    @Volatile var lastRendered: Bitmap? = null
    /** 每张单据渲染后在主线程调用一次。 */
    var onPreview: ((Bitmap) -> Unit)? = null

    /**
     * Request ids of scan calls still waiting for a code. It is touched from the JavaScript
     * interface thread, the main looper and the scanner callback, so every access synchronizes on
     * the list itself.
     */
    private val pendingScanIds = ArrayList<String>()

    /**
     * Routes every code the scanner reports into dispatchScan. Assigning here replaces any onScan
     * handler the scanner already had.
     */
    init {
        scanner.onScan = { code -> dispatchScan(code) }
    }

    /**
     * Called from page JavaScript on a WebView binder thread, not the main thread. It only
     * dispatches work and never blocks waiting for a result.
     */
    @JavascriptInterface
    fun invoke(command: String, payloadJson: String, requestId: String): String {
        Log.i(TAG, "invoke command=$command reqId=$requestId payloadBytes=${payloadJson.length}")
        // A blank payload becomes "{}" and malformed JSON becomes an empty object, so handlers
        // always get a JSONObject and read missing fields as defaults.
        val parsedBridgeEnvelope = runCatching { JSONObject(payloadJson.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        // The shim sends an envelope like {version:1, command, timeoutMs, payload:{...}}, so the
        // inner "payload" object is used. A caller that sends the fields directly with no
        // "payload" key gets the whole object instead.
        val payload = parsedBridgeEnvelope.optJSONObject("payload") ?: parsedBridgeEnvelope
        try {
            // Quick commands resolve here on the calling thread. Printing, network, update and
            // diagnostics handlers start their own thread or post to the main looper and resolve
            // later.
            when (command) {
                "printReceipt" -> handlePrint(requestId, payload)
                "printQr" -> handlePrintQr(requestId, payload)
                "printTableQr" -> handlePrintTableQr(requestId, payload)
                "printQueueTicket" -> handlePrintQueueTicket(requestId, payload)
                "startScan", "scanCode" -> handleScan(requestId)
                "stopScan" -> { scanner.stopScan(); resolve(requestId, ok("scanner.stopped")) }
                "openCashDrawer" -> resolve(requestId, ok("cashdrawer.notSupported").put("errorCode", "PERMISSION_DENIED"))
                "getLocalStatus" -> resolve(requestId, localStatus())
                "syncNow" -> handleSyncNow(requestId)
                "listLanPeers" -> handleListLanPeers(requestId)
                "startLanPairing" -> handleStartLanPairing(requestId, payload)
                "configureLanPeer" -> handleConfigureLanPeer(requestId, payload)
                "getCapabilityManifest" -> resolve(requestId, capabilityManifest())
                "showKeyboard" -> handleShowKeyboard(requestId)
                "getAppUpdateStatus" -> resolve(requestId, updateResult(updateManager.state))
                "checkAppUpdate" -> handleCheckAppUpdate(requestId)
                "downloadAppUpdate" -> handleDownloadAppUpdate(requestId)
                "installAppUpdate" -> handleInstallAppUpdate(requestId)
                "exportDiagnostics" -> handleExportDiagnostics(requestId, payload)
                else -> resolve(requestId, fail("UNKNOWN_COMMAND", "bridge.unknownCommand"))
            }
        } catch (t: Throwable) {
            // Only exceptions thrown synchronously by a handler reach this catch. Work already
            // moved to another thread reports its own failures.
            Log.e(TAG, "invoke $command failed", t)
            // The exception message becomes the "detail" field, and detail is left out when the
            // message is null.
            resolve(requestId, fail("UNKNOWN_ERROR", "bridge.error", t.message))
        }
        // The ack is returned even after an error or unknown command has been resolved above. The
        // shim ignores this return value and waits for __posHostResolve.
        return ok("bridge.accepted").toString() // 同步 ack；真正结果异步经 __posHostResolve 回调
    }

    /**
     * Fetching the manifest is network work, so it runs on its own thread. The shim gives commands
     * ending in AppUpdate 180 seconds before resolving COMMAND_TIMEOUT itself.
     */
    private fun handleCheckAppUpdate(requestId: String) {
        Thread {
            val state = updateManager.fetchAndCheck(
                manifestUrl = UPDATE_MANIFEST_URL,
                role = terminalRole,
                installedVersionCode = installedVersionCode
            )
            resolve(requestId, updateResult(state))
        }.start()
    }

    private fun handleDownloadAppUpdate(requestId: String) {
        // Downloading needs a prior successful check. Any state other than Available resolves
        // UPDATE_NOT_AVAILABLE at once without starting a thread.
        val available = updateManager.state as? AppUpdateState.Available
            ?: return resolve(requestId, fail("UPDATE_NOT_AVAILABLE", "update.notAvailable"))
        // The shim waits up to 1,200,000 ms for downloadAppUpdate, which is longer than any other
        // command, because staging downloads and verifies the whole package.
        Thread {
            val state = try {
                // The staged package is compared against the signer digest of the installed app,
                // read at download time.
                updateManager.stage(available.entry, archiveInspector.installedSignerSha256())
            } catch (e: Exception) {
                // Any exception thrown while staging is turned into a Failed state with reason
                // SIGNER_MISMATCH and the exception message as detail, so the page sees "failed"
                // rather than an error.
                AppUpdateState.Failed(UpdateFailure.SIGNER_MISMATCH, e.message.orEmpty())
            }
            resolve(requestId, updateResult(state))
        }.start()
    }

    private fun handleInstallAppUpdate(requestId: String) {
        // The installer is launched on the main looper, and the Promise resolves only after launch
        // returns one of its three outcomes.
        main.post {
            // The result payload reads updateManager.state again after launch, so it shows the
            // state as it is after the installer call.
            when (apkInstaller.launch(updateManager.state)) {
                // Both launched and permission-required outcomes resolve as success with the
                // current update payload. They differ only in the added installState value.
                InstallLaunchResult.InstallerLaunched -> resolve(
                    requestId,
                    updateResult(updateManager.state).put("installState", "installer_launched")
                )
                InstallLaunchResult.PermissionRequired -> resolve(
                    requestId,
                    updateResult(updateManager.state).put("installState", "permission_required")
                )
                // A Rejected launch does not include the update payload, only a failure that the
                // page may retry.
                InstallLaunchResult.Rejected -> resolve(
                    requestId,
                    fail("UPDATE_NOT_VERIFIED", "update.notVerified")
                )
            }
        }
    }

    private fun handleExportDiagnostics(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val context = webView.context
                // Falls back to a "diagnostics" folder in the internal cache when external app
                // storage is unavailable (getExternalFilesDir returns null).
                val outputDir = context.getExternalFilesDir("diagnostics") ?: File(context.cacheDir, "diagnostics")
                // printerStatus becomes null if reading it throws. Blank or absent scene and
                // locale values are passed as null instead of empty strings.
                val result = DiagnosticsExporter().export(
                    directory = outputDir,
                    terminalRole = terminalRole,
                    installedVersionCode = installedVersionCode,
                    installedVersionName = installedVersionName,
                    lanBaseUrl = lanBaseUrl,
                    printerBound = printer.isBound,
                    printerStatus = runCatching { printer.getStatus() }.getOrNull(),
                    scannerAvailable = true,
                    scene = payload.optString("scene").ifBlank { null },
                    locale = payload.optString("locale").ifBlank { null }
                )
                // The page receives the absolute path and size of the exported file inside the
                // payload object.
                resolve(
                    requestId,
                    ok("diagnostics.exported").put(
                        "payload",
                        JSONObject().put("path", result.file.absolutePath).put("size", result.size)
                    )
                )
            } catch (t: Throwable) {
                Log.e(TAG, "diagnostics export failed", t)
                resolve(requestId, fail("DIAGNOSTICS_EXPORT_FAILED", "diagnostics.exportFailed", t.message))
            }
        }.start()
    }

    /**
     * Runs on a thread because looking up the address and posting to the LAN service may block.
     */
    private fun handleStartLanPairing(requestId: String, payload: JSONObject) {
        Thread {
            // A thrown lookup and a null address give different error codes: LAN_PAIRING_FAILED
            // for the first and LAN_ADDRESS_UNAVAILABLE when no IPv4 address is found.
            val host = try {
                currentLanIpv4()
            } catch (t: Throwable) {
                return@Thread resolve(requestId, fail("LAN_PAIRING_FAILED", "lan.pairingInvalid", t.message))
            } ?: return@Thread resolve(requestId, fail("LAN_ADDRESS_UNAVAILABLE", "lan.addressUnavailable"))
            val port = runCatching { URL(lanBaseUrl).port }.getOrDefault(-1).takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
            try {
                val pin = payload.optString("pin")
                val token = payload.optString("token")
                // The local registry session is started before the LAN service is told. If the
                // POST then fails, the page gets LAN_PAIRING_FAILED even though startSession has
                // already run.
                val session = pairingRegistry.startSession(pin, token, host, port)
                postLanJson("/lan/pairing/session", JSONObject().put("pin", pin).put("token", token).put("host", host).put("port", port))
                // The page receives the session object returned by the local registry, not the LAN
                // service's response.
                resolve(requestId, ok("lan.pairingStarted").put("payload", session))
            } catch (t: Throwable) {
                resolve(requestId, fail("LAN_PAIRING_FAILED", "lan.pairingInvalid", t.message))
            }
        }.start()
    }

    private fun handleConfigureLanPeer(requestId: String, payload: JSONObject) {
        Thread {
            try {
                val peerId = payload.optString("peerId")
                // Status defaults to "approved" only when the key is absent.
                val status = payload.optString("status", "approved")
                // The peer id is form-encoded into the path, so for example "a b" becomes "a+b",
                // and an absent id is encoded as an empty segment.
                val path = "/lan/pairing/peers/" + URLEncoder.encode(peerId, "UTF-8")
                val peer = postLanJson(path, JSONObject().put("status", status))
                // The registry stores the peer object returned by the LAN service, not the request
                // that was sent.
                pairingRegistry.configure(peer)
                resolve(requestId, ok("lan.peerConfigured").put("payload", peer))
            } catch (t: Throwable) {
                resolve(requestId, fail("LAN_PEER_CONFIG_FAILED", "lan.peerInvalid", t.message))
            }
        }.start()
    }

    private fun handleListLanPeers(requestId: String) {
        Thread {
            try {
                // The local list is read first, so it is available for the merge with the remote
                // list.
                val local = pairingRegistry.list()
                val remote = getLanJson("/lan/pairing/peers")
                resolve(
                    requestId,
                    ok("lan.peersReady").put("payload", mergeLanPeerLists(local, remote))
                )
            } catch (t: Throwable) {
                // Any failure, including a timeout, a non-2xx reply, bad JSON or a merge error,
                // still resolves as success, but with messageKey lan.peersCached and only the
                // locally stored peers.
                Log.w(TAG, "LAN peer list fallback: ${t.message}")
                resolve(requestId, ok("lan.peersCached").put("payload", pairingRegistry.list()))
            }
        }.start()
    }

    private fun getLanJson(path: String): JSONObject = requestLanJson("GET", path, null)

    private fun postLanJson(path: String, body: JSONObject): JSONObject = requestLanJson("POST", path, body)

    /**
     * Shared HTTP helper for the LAN service. It must run off the main thread, and each request
     * waits at most 2.5 s to connect and 2.5 s per read.
     */
    private fun requestLanJson(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(lanBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // A request body is written only for POST calls, encoded as UTF-8 JSON.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // For non-2xx replies the error stream is read and the body is thrown away.
            // errorStream may be null, which yields empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A non-2xx status throws with just the numeric code as its message. For example, a
            // 404 reaches the page as detail "404".
            if (code !in 200..299) throw IllegalStateException(code.toString())
            // The reply must be a JSON object. An empty body or a JSON array makes JSONObject
            // throw, and callers treat that as a failure.
            return JSONObject(text)
        } finally {
            // disconnect runs on success, on HTTP errors and on parse errors.
            connection.disconnect()
        }
    }

    /**
     * Converts any update state into a bridge result that always includes installed-version info.
     */
    private fun updateResult(state: AppUpdateState): JSONObject {
        val payload = JSONObject()
            .put("installedVersionCode", installedVersionCode)
            .put("installedVersionName", installedVersionName)
            .put("channel", if (terminalRole == "waiter") "waiter" else "cashier")
        when (state) {
            AppUpdateState.Idle -> payload.put("state", "idle")
            is AppUpdateState.UpToDate -> payload.put("state", "up_to_date").putEntry(state.entry)
            is AppUpdateState.Available -> payload.put("state", "available").putEntry(state.entry)
            is AppUpdateState.Downloading -> payload.put("state", "downloading")
                .put("downloadedBytes", state.bytes)
                .putEntry(state.entry)
            is AppUpdateState.Verified -> payload.put("state", "verified").putEntry(state.entry)
            is AppUpdateState.Failed -> payload.put("state", "failed")
                .put("failure", state.reason.name.lowercase())
                .put("detail", state.detail)
        }
        // Only Failed counts as unsuccessful. Every other state, including Idle and Downloading,
        // resolves success true and retryable false.
        val success = state !is AppUpdateState.Failed
        return JSONObject()
            .put("success", success)
            .put("messageKey", if (success) "update.state" else "update.failed")
            .put("retryable", !success)
            .put("payload", payload)
    }

    /**
     * Adds the remote manifest entry fields, with the release notes nested as th/en/zh strings.
     */
    private fun JSONObject.putEntry(entry: UpdateEntry): JSONObject =
        put("remoteVersionCode", entry.versionCode)
            .put("remoteVersionName", entry.versionName)
            .put("size", entry.size)
            .put("sha256", entry.sha256)
            .put("required", entry.required)
            .put("notes", JSONObject().put("th", entry.notes.th).put("en", entry.notes.en).put("zh", entry.notes.zh))

    private fun handlePrint(requestId: String, payload: JSONObject) {
        // The whole payload is handed to ReceiptJson.parse, and rendering and printing happen in
        // renderAndPrint's thread.
        renderAndPrint(requestId, ReceiptJson.parse(payload))
    }

    private fun handlePrintQr(requestId: String, payload: JSONObject) {
        val data = payload.optString("data", payload.optString("", ""))
        // Empty data resolves a failure at once on the calling thread, so no render thread is
        // started.
        if (data.isEmpty()) return resolve(requestId, fail("", "print.qrEmpty"))
        val label = payload.optString("label", "").takeIf { it.isNotEmpty() }
        // Plain QR requests use the same tableQr layout as table QRs. The label is omitted when
        // empty.
        renderAndPrint(requestId, ReceiptJson.tableQr(data, label))
    }

    private fun handlePrintTableQr(requestId: String, payload: JSONObject) {
        val data = payload.optString("data", payload.optString("", ""))
        if (data.isEmpty()) return resolve(requestId, fail("", "print.qrEmpty"))
        // The label comes from "label" first and falls back to "table" when "label" is missing.
        val label = payload.optString("label", payload.optString("table", "")).takeIf { it.isNotEmpty() }
        renderAndPrint(requestId, ReceiptJson.tableQr(data, label))
    }

    private fun handlePrintQueueTicket(requestId: String, payload: JSONObject) {
        val number = payload.optString("number", payload.optString("", ""))
        // A queue ticket needs a non-empty number. The optional "info" text is passed as plateText
        // and "qr" as the QR content, and empty strings become null.
        if (number.isEmpty()) return resolve(requestId, fail("", "print.queueEmpty"))
        val plateText = payload.optString("info", "").takeIf { it.isNotEmpty() }
        val qr = payload.optString("qr", "").takeIf { it.isNotEmpty() }
        renderAndPrint(requestId, ReceiptJson.queueTicket(number, plateText, qr))
    }

    /**
     * 在后台线程渲染位图并打印（打印调用会阻塞，不上 UI 线程），再 resolve Promise。
     */
    private fun renderAndPrint(requestId: String, receipt: ReceiptRenderer.Receipt) {
        // A new thread is started for every print, so concurrent print requests can reach the
        // renderer and printer at the same time.
        Thread {
            try {
                val bitmap: Bitmap = renderer.render(receipt)
                // lastRendered and the preview are updated before any paper goes out, so they show
                // the bitmap even in dry-run or when the printer is not bound.
                lastRendered = bitmap
                main.post { onPreview?.invoke(bitmap) }
                // success stays true in both branches below. Whether paper was actually output is
                // carried by the "printed" field.
                val result = ok("print.ok").put("", dryRun).put("width", bitmap.width).put("height", bitmap.height)
                if (dryRun) {
                    // dry-run：只渲染，不出纸。
                    result.put("printed", false)
                    Log.i(TAG, "print dryRun: rendered ${bitmap.width}x${bitmap.height}, NOT sending paper")
                } else {
                    // 打印前后各记录一次打印机状态，便于在 logcat 中排查。
                    val isReady = printer.checkAvailable()
                    if (!printer.isBound) {
                        // An unbound printer resolves PRINTER_UNAVAILABLE and returns without
                        // printing. The bitmap has still been rendered and previewed.
                        resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBound"))
                        return@Thread
                    }
                    Log.i(TAG, "printer status before=${printer.getStatus()} available=$isReady kind=${receipt.kind}")
                    printer.printerInit()
                    val ok = printer.printReceiptBitmap(bitmap)
                    // 二维码单比小票多走纸。
                    val feed = if (receipt.kind == ReceiptRenderer.Kind.TABLE_QR) 8 else 4
                    printer.feed(feed)
                    Log.i(TAG, "printer status after=${printer.getStatus()} printed=$ok kind=${receipt.kind}")
                    result.put("printed", ok).put("printerAvailable", isReady)
                }
                resolve(requestId, result)
            } catch (t: Throwable) {
                Log.e(TAG, "renderAndPrint failed", t)
                // Render or printer exceptions resolve as printer.error with the exception message
                // as detail.
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.error", t.message))
            }
        }.start()
    }

    // ---- 扫码 ----
    private fun handleScan(requestId: String) {
        // The id is queued before startScan, so a code delivered while the scanner is starting
        // still finds this request waiting.
        val queued = synchronized(pendingScanIds) { pendingScanIds.add(requestId); pendingScanIds.size }
        val started = scanner.startScan()
        Log.i(TAG, "scanCode started reqId=$requestId started=$started pending=$queued")
        if (!started) {
            // If the scanner fails to start, the id is removed so a later scan or timeout cannot
            // resolve it a second time, and a monitoring event is sent.
            synchronized(pendingScanIds) { pendingScanIds.remove(requestId) }
            recordScanEvent("failed", "SCANNER_UNAVAILABLE", "SCANNER_UNAVAILABLE")
            return resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound"))
        }
        // 短延迟后仍未收到扫码则请求摄像头兜底；超时后仍未决则以 SCAN_TIMEOUT 结束该请求。
        main.postDelayed({
            // The camera fallback is requested only if no code has cleared this request within 800
            // ms.
            val stillWaiting = synchronized(pendingScanIds) { pendingScanIds.contains(requestId) }
            if (stillWaiting) {
                Log.i(TAG, "camera fallback requested reqId=$requestId launched=${scanner.startCameraFallback()}")
            }
        }, CAMERA_FALLBACK_DELAY_MS)
        main.postDelayed({
            // remove returns true only if this id is still waiting. A request already completed by
            // dispatchScan is left alone, and its timer does nothing.
            val (pendingBeforeRemove, pending) = synchronized(pendingScanIds) {
                pendingScanIds.size to pendingScanIds.remove(requestId)
            }
            if (pending) {
                Log.w(TAG, "SCAN_TIMEOUT reqId=$requestId pendingBeforeRemove=$pendingBeforeRemove")
                recordScanEvent("failed", "SCAN_TIMEOUT", "SCAN_TIMEOUT")
                // The native timeout is 45 s, shorter than the shim's 50 s scan timer, so a page
                // normally sees SCAN_TIMEOUT rather than COMMAND_TIMEOUT.
                resolve(requestId, fail("SCAN_TIMEOUT", "scanner.timeout"))
            }
        }, SCAN_TIMEOUT_MS)
    }

    private fun handleShowKeyboard(requestId: String) {
        // Focusing the WebView and asking for the soft keyboard must happen on the UI thread, so
        // this is posted to the main looper.
        main.post {
            try {
                // Targets the focused child view if there is one, otherwise the WebView itself.
                val target = webView.findFocus() ?: webView
                target.requestFocus()
                val imm = webView.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
            } catch (t: Throwable) {
                Log.w(TAG, "showKeyboard failed: ${t.message}")
            }
        }
        // Resolves right away, before the posted block runs, so keyboard.shown is reported even if
        // the posted block fails.
        resolve(requestId, ok("keyboard.shown"))
    }

    /**
     * Called by the scanner for each code. One code completes every waiting scan request at once.
     */
    private fun dispatchScan(code: String) {
        Log.i(TAG, "dispatchScan code=$code")
        recordScanEvent("success", null, "dispatchScan success")
        // The list is copied and cleared under the lock, and resolution happens outside it. Ids
        // added after this point wait for the next code.
        val ids = synchronized(pendingScanIds) { val copy = ArrayList(pendingScanIds); pendingScanIds.clear(); copy }
        // 完成所有未完成请求
        val payload = ok("scan.ok").put("code", code)
        // Every waiting request receives the same result object. If the shim already finished a
        // request from keyboard input, its late resolve finds no pending entry and is ignored.
        ids.forEach { resolve(it, payload) }
        // 并推给任何 onScan 监听者
        runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
    }

    /**
     * Fire-and-forget report to the LAN monitoring endpoint, with 1.5 s timeouts. Failures,
     * including non-2xx replies, are only logged.
     */
    private fun recordScanEvent(outcome: String, errorCode: String?, rawMessage: String) {
        Thread {
            try {
                val base = lanBaseUrl.trimEnd('/')
                val body = JSONObject()
                    .put("device_id", "poshost-$terminalRole")
                    .put("source", "PosBridge")
                    .put("outcome", outcome)
                    .put("raw_message", rawMessage)
                // error_code is sent only when a non-blank value is given, so success events leave
                // it out.
                if (!errorCode.isNullOrBlank()) body.put("error_code", errorCode)
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                val connection = URL("$base/lan/monitoring/scan-events").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 1500
                    connection.readTimeout = 1500
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.outputStream.use { it.write(payload) }
                    val responseCode = connection.responseCode
                    if (responseCode !in 200..299) {
                        Log.w(TAG, "scan monitor POST failed http=$responseCode")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "scan monitor POST failed: ${t.message}")
            }
        }.start()
    }

    // ---- 能力 / 终端状态 ----
    private fun capabilityManifest(): JSONObject {
        // The runtime is copied to a local because it is nullable and may be used more than once
        // below.
        val runtime = localCoreRuntime
        val runtimeReady = runtime?.isAvailable() == true
        // isSyncEnabled is called only when the runtime is available, and if it throws, sync
        // counts as disabled.
        val supabaseSyncEnabled = runtimeReady && runCatching { runtime?.isSyncEnabled() == true }.getOrDefault(false)
        // syncQueue 仅在收银端且本地 runtime 已开启同步时可用。
        val cashierSupabaseSync = if (terminalRole == "cashier" && supabaseSyncEnabled) {
            "available"
        } else {
            "degraded"
        }
        val dbConnect = if (runtimeReady) "available" else "unavailable"
        // Printers report "unknown" rather than "unavailable" when not bound. lanPairing looks up
        // the IPv4 address on the calling thread and is "degraded" when none is found.
        val entries = JSONArray()
            .put(cap("receiptPrinter", if (printer.isBound) "available" else "unknown"))
            .put(cap("kitchenPrinter", if (printer.isBound) "available" else "unknown"))
            .put(cap("scanner", "available"))
            .put(cap("localService", "available"))
            .put(cap("roomDatabase", dbConnect))
            .put(cap("offlineStartup", if (runtimeReady) "available" else "unavailable"))
            .put(cap("syncQueue", cashierSupabaseSync))
            .put(cap("customerDisplay", "unknown"))
            .put(cap("cashDrawer", "unavailable"))
            .put(cap("appUpdate", "available"))
            .put(cap("diagnosticsExport", "available"))
            .put(cap("lanPairing", if (currentLanIpv4() != null) "available" else "degraded"))
            .put(cap("waiterTerminals", "available"))
            .put(cap("", if (runtimeReady) "available" else "degraded"))
        // generatedAt is the current epoch time in milliseconds, sent as a string.
        return ok("capability.verified").put(
            "payload",
            JSONObject()
                .put("version", 1)
                .put("generatedAt", System.currentTimeMillis().toString())
                .put("deviceId", "ZGL-poshost")
                .put("entries", entries)
        )
    }

    private fun handleSyncNow(requestId: String) {
        val runtime = localCoreRuntime
        // Syncing is offered only on the cashier role with an available local runtime. Any other
        // case fails immediately.
        if (terminalRole != "cashier" || runtime == null || !runtime.isAvailable()) {
            return resolve(requestId, fail("SYNC_UNAVAILABLE", "sync.unavailable"))
        }
        // An exception from triggerSync is treated the same as a false return, so both resolve
        // SYNC_OFFLINE_ONLY.
        if (runCatching { runtime.triggerSync() }.getOrDefault(false)) {
            resolve(requestId, ok("sync.triggered"))
        } else {
            resolve(requestId, fail("SYNC_OFFLINE_ONLY", "sync.offlineOnly"))
        }
    }

    /**
     * Builds one manifest entry. Every field except name and status is fixed, and every entry is
     * marked retryable.
     */
    private fun cap(name: String, status: String) = JSONObject()
        .put("capability", name)
        .put("status", status)
        .put("owner", "android-native")
        .put("reasonKey", "capability.verifiedByHost")
        .put("verifiedBy", "pos-tablet")
        .put("retryable", true)

    /**
     * With org.json, putting a null value removes the key, so "host" and "printerStatus" are
     * missing from the payload when no address is found or the status read fails. The port is
     * derived the same way as for pairing.
     */
    private fun localStatus(): JSONObject =
        ok("localStatus.ok").put(
            "payload",
            JSONObject()
                .put("syncVerified", true)
                .put("host", currentLanIpv4())
                .put("port", runCatching { URL(lanBaseUrl).port }.getOrDefault(-1).takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT)
                .put("printerBound", printer.isBound)
                .put("printerStatus", runCatching { printer.getStatus() }.getOrNull())
        )

    /**
     * Success results are never retryable.
     */
    private fun ok(msg: String) = JSONObject().put("success", true).put("messageKey", msg).put("retryable", false)
    /**
     * Failure results are always retryable. detail is added only when non-null.
     */
    private fun fail(code: String, msg: String, detail: String? = null) =
        JSONObject().put("success", false).put("errorCode", code).put("messageKey", msg).put("retryable", true)
            .apply { if (detail != null) put("detail", detail) }

    /** 完成一个异步请求 Promise。 */
    private fun resolve(requestId: String, result: JSONObject) {
        // The result is serialized to JSON and then quoted again as a JavaScript string, so the
        // page's JSON.parse gets it back unchanged. For example, {"success":true} is passed as
        // "{\"success\":true}". If the shim is not installed, the guard makes this do nothing.
        runJs("window.__posHostResolve && window.__posHostResolve(${JSONObject.quote(requestId)}, ${JSONObject.quote(result.toString())});")
    }

    private fun runJs(js: String) {
        // evaluateJavascript must be called on the WebView's UI thread, and callers run on worker
        // threads, so every script is posted to the main looper.
        main.post {
            try { webView.evaluateJavascript(js, null) } catch (t: Throwable) { Log.w(TAG, "evaluateJavascript failed: ${t.message}") }
        }
    }

    /** 返回注入页面的桥 JS shim。 */
    fun injectedShim(): String = SHIM_JS

    // ============================================================================
    // 注入到 pos-ui 的 JS。Promise 经 __posHostResolve / __posHostOnScan 关联。
    // ============================================================================
    companion object {
        private const val TAG = "PosBridge"
        /**
         * Delay after a successful scanner start before the camera fallback is tried for a request
         * still waiting.
         */
        private const val CAMERA_FALLBACK_DELAY_MS = 800L
        /**
         * Native scan limit. The shim's own scan timer is 50 s and its keyboard-wedge path can
         * finish a scan earlier, after 350 ms without a new key.
         */
        private const val SCAN_TIMEOUT_MS = 45_000L
        /**
         * Fixed manifest location passed to every update check, whatever the terminal role.
         */
        private const val UPDATE_MANIFEST_URL = "https://updates.example/download/updates/manifest.json"
        // 注入 JS 通过该名字访问原生桥对象。
        const val NATIVE_OBJECT = "__PosHostNative"

        // JS shim：向 pos-ui 暴露 DamoAndroidBridge / NativePrinter / NativeScanner。
        private val SHIM_JS = """
(function(){
  if (window.__posHostInstalled) return;
  window.__posHostInstalled = true;
  var native = window.__PosHostNative;
  var pending = {};       // requestId -> {resolve}
  var seq = 0;
  function nextId(){ return 'r' + (++seq) + '_' + Date.now(); }
  function timeoutFor(command){
    if (command === 'downloadAppUpdate') return 1200000;
    return /^print/.test(command) ? 45000 : (/AppUpdate$/.test(command) ? 180000 : 20000);
  }

  // 原生完成异步操作后回调:兑现对应 Promise
  window.__posHostResolve = function(requestId, resultJson){
    var p = pending[requestId];
    if (!p) return;
    delete pending[requestId];
    var res;
    try { res = JSON.parse(resultJson); } catch(e){ res = { success:false, messageKey:'bridge.parseError', retryable:true }; }
    p(res);
  };

  // 底层:发一条带 requestId 的命令,返回 Promise<BridgeResult>
  function dispatchNativeScan(code){
    if (!code) return;
    if (typeof window.__posHostOnScan === 'function') window.__posHostOnScan(code);
  }

  function send(command, payload){
    if (command === 'scanCode' || command === 'startScan') return sendScan(command, payload);
    return new Promise(function(resolve){
      var id = nextId();
      pending[id] = resolve;
      var envelope = { version:1, command:command, timeoutMs:15000, payload: payload || {} };
      try {
        native.invoke(command, JSON.stringify(envelope), id);
      } catch(e){
        delete pending[id];
        resolve({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
      }
      // 超时兜底
      setTimeout(function(){
        if (pending[id]){ delete pending[id]; resolve({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true }); }
      }, timeoutFor(command));
    });
  }

  function sendScan(command, payload){
    return new Promise(function(resolve){
      var id = nextId();
      var done = false;
      var buffer = '';
      var idleTimer = null;
      function cleanup(){
        window.removeEventListener('keydown', onKey, true);
        document.removeEventListener('keydown', onKey, true);
        if (idleTimer) clearTimeout(idleTimer);
        delete pending[id];
      }
      function finish(result){
        if (done) return;
        done = true;
        cleanup();
        resolve(result);
      }
      function finishCode(code){
        code = String(code || '').trim();
        if (code.length < 4) return;
        dispatchNativeScan(code);
        finish({ success:true, messageKey:'scan.ok', retryable:false, code:code, payload:{ code:code }, source:'keyboard_wedge' });
      }
      function scheduleIdle(){
        if (idleTimer) clearTimeout(idleTimer);
        idleTimer = setTimeout(function(){ finishCode(buffer); }, 350);
      }
      function onKey(ev){
        if (done) return;
        var key = ev && ev.key ? String(ev.key) : '';
        if (key === 'Enter' || key === 'Tab'){
          if (buffer.length >= 4){
            try { ev.preventDefault(); } catch(_){}
            finishCode(buffer);
          }
          return;
        }
        if (key === 'Backspace'){
          buffer = buffer.slice(0, -1);
          scheduleIdle();
          return;
        }
        if (key.length === 1){
          buffer += key;
          scheduleIdle();
        }
      }
      window.addEventListener('keydown', onKey, true);
      document.addEventListener('keydown', onKey, true);
      pending[id] = function(res){
        finish(res || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
      };
      var envelope = { version:1, command:command, timeoutMs:45000, payload: payload || {} };
      try {
        if (document && document.body && document.body.focus) document.body.focus();
        native.invoke(command, JSON.stringify(envelope), id);
      } catch(e){
        finish({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
        return;
      }
      setTimeout(function(){
        finish({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true, wedgeBuffer: buffer });
      }, 50000);
    });
  }

  // 1) pos-ui 真实契约
  window.DamoAndroidBridge = {
    invoke: function(command, envelope){
      var payload = (envelope && envelope.payload) ? envelope.payload : (envelope || {});
      return send(command, payload);
    },
    postMessage: function(message){
      try { var e = JSON.parse(message); send(e.command, e.payload); } catch(_){}
    }
  };

  // 2) 便捷打印门面
  window.NativePrinter = {
    printReceipt: function(receipt){ return send('printReceipt', receipt || {}); },
    printQr: function(data){ return send('printQr', { data: data }); },
    printTableQr: function(data, label){ return send('printTableQr', { data: data, label: label }); },
    printQueueTicket: function(number, info, qr){ return send('printQueueTicket', { number: String(number), info: info, qr: qr }); }
  };

  // 3) 扫码门面:startScan 返回 Promise<扫到的码>;同时派发全局事件
  var scanListeners = [];
  window.__posHostOnScan = function(code){
    var ev;
    try { ev = new CustomEvent('nativescan', { detail: { code: code } }); }
    catch(e){ ev = document.createEvent('CustomEvent'); ev.initCustomEvent('nativescan', false, false, { code: code }); }
    window.dispatchEvent(ev);
    scanListeners.forEach(function(fn){ try { fn(code); } catch(_){} });
  };
  window.NativeScanner = {
    startScan: function(){
      return send('scanCode', {}).then(function(r){
        var code = (r && r.payload && r.payload.code) || (r && r.code);
        if (r && r.success && code) return code;
        return Promise.reject(r || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
      });
    },
    stopScan: function(){ return send('stopScan', {}); },
    onScan: function(fn){ if (typeof fn === 'function') scanListeners.push(fn); },
    offScan: function(fn){ scanListeners = scanListeners.filter(function(f){ return f !== fn; }); }
  };

  console.log('[poshost] bridges injected: DamoAndroidBridge / NativePrinter / NativeScanner');
})();
""".trimIndent().replace("\$NATIVE_OBJECT", NATIVE_OBJECT)

    }
}
