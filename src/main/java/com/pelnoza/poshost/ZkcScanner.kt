/*
 * Triggers a hardware scan by broadcasting a key event and collects the results from several
 * broadcast actions. The receiver pulls a code from a list of known extras, or failing that from
 * any string or byte extra. It strips a short brace suffix and passes the code to onScan. A camera
 * scan through the ZXing IntentIntegrator serves as a fallback, and the hosting activity must
 * forward its activity results to handleActivityResult for that path to report. startScan
 * registers the receiver lazily, and detach unregisters it.
 */
package com.pelnoza.poshost

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator

/**
 * ZKC 扫码。
 *
 *   发送 com.zkc.keycode + keyvalue=136 触发扫码头,
 *   扫码结果通过广播接收; 本类识别多个兼容 action 和 extra。
 *   另提供相机扫码作为兜底。
 */
class ZkcScanner(private val activity: AppCompatActivity) {

    companion object {
        private const val TAG = "ZkcScanner"

        /** 扫码结果广播的 action */
        private const val ACTION_SCANCODE = "com.zkc.scancode"
        /** 触发扫码的按键广播 */
        private const val ACTION_KEYCODE  = "com.zkc.keycode"
        /** 扫码键值 */
        private const val KEYVALUE_SCAN   = 136
        /** keycode 广播的 extra key */
        private const val EXTRA_KEYVALUE  = "keyvalue"

        /**
         * Every action here is added to the receiver's filter, and onReceive checks the same list
         * again.
         */
        private val RESULT_ACTIONS = listOf(
            ACTION_SCANCODE,
            "com.nfc.scanner.action.SCAN",
            "com.nfc.scanner.action.RESULT",
            "com.android.server.scannerservice.broadcast",
            "com.android.server.scannerservice.scanner",
            "com.symbol.datawedge.api.RESULT_ACTION"
        )
        /**
         * Order is priority: the first listed key whose value is non-blank after trimming wins.
         */
        private val RESULT_EXTRA_KEYS = listOf(
            "code", "barcode", "barCode", "barcode_string",
            "scannerdata", "data", "result", "scan_result", "SCAN_RESULT",
            "decode_data", "value", "text", "scanCode"
        )
    }

    /**
     * The activity serves as the context, so the receiver's registration follows the activity's
     * lifetime.
     */
    private val context: Context get() = activity

    var onScan: ((String) -> Unit)? = null

    /**
     * Stops register() from adding the same receiver twice, and lets detach() skip unregistering
     * one that was never registered.
     */
    @Volatile private var receiverRegistered = false
    /**
     * Blocks a second camera launch until handleActivityResult clears it, or until the launch
     * itself fails.
     */
    @Volatile private var cameraScanInFlight = false

    private fun readScanCode(intent: Intent): String {
        val extras = intent.extras ?: return ""
        for (key in RESULT_EXTRA_KEYS) {
            if (!extras.containsKey(key)) continue
            val value = extras.get(key)
            // Non-string values use toString, so a Long extra 123 gives "123"; a blank value moves
            // on to the next key.
            val normalized = when (value) {
                is String -> value
                is ByteArray -> value.toString(Charsets.UTF_8)
                null -> ""
                else -> value.toString()
            }.trim()
            if (normalized.isNotEmpty()) {
                Log.i(TAG, "matched scan extra key=$key rawType=${value?.javaClass?.simpleName} normalized=\"$normalized\"")
                return normalized
            }
        }
        // The second pass accepts any key but only String or ByteArray values, so numeric extras
        // are ignored; the Bundle's iteration order decides which one wins.
        for (key in extras.keySet()) {
            val value = extras.get(key)
            val normalized = when (value) {
                is String -> value.trim()
                is ByteArray -> value.toString(Charsets.UTF_8).trim()
                else -> ""
            }
            if (normalized.isNotEmpty()) {
                Log.i(TAG, "fallback scan extra key=$key rawType=${value?.javaClass?.simpleName} normalized=\"$normalized\"")
                return normalized
            }
        }
        return ""
    }

    /**
     * Used only for logging; byte arrays are shown as their size, not their content.
     */
    private fun describeExtras(intent: Intent): String {
        val extras = intent.extras ?: return "{}"
        return extras.keySet().joinToString(prefix = "{", postfix = "}") { key ->
            val value = extras.get(key)
            val rendered = when (value) {
                is ByteArray -> "byte[${value.size}]"
                else -> value?.toString()
            }
            "$key:${value?.javaClass?.simpleName ?: "null"}=$rendered"
        }
    }

    fun register() {
        if (receiverRegistered) return
        try {
            val filter = IntentFilter().apply {
                RESULT_ACTIONS.forEach { addAction(it) }
            }
            context.registerReceiver(receiver, filter)
            // Set only after a successful registration, so a failed attempt is retried by the next
            // startScan.
            receiverRegistered = true
            Log.i(TAG, "registerReceiver actions=$RESULT_ACTIONS extras=$RESULT_EXTRA_KEYS OK")
        } catch (e: Throwable) {
            Log.w(TAG, "registerReceiver failed: ${e.message}")
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            intent ?: return
            val action = intent.action ?: ""
            if (action !in RESULT_ACTIONS) return
            Log.i(TAG, "onReceive action=$action extras=${describeExtras(intent)}")
            val raw = readScanCode(intent)
            if (raw.isEmpty()) {
                Log.w(TAG, "scan broadcast action=$action did not contain a supported code extra")
                return
            }
            // 去掉码尾部短的 {..} 后缀
            val lb = raw.lastIndexOf('{')
            val ec = raw.lastIndexOf('}')
            // Example: for "12345{ab}", lb=5 and ec=8, which is the last index, and ec-lb=3, so
            // the result is "12345"; "12345{abcd}" has ec-lb=5 and is kept whole.
            val code = if (lb > -1 && ec == raw.lastIndex && (ec - lb) in 1..4) {
                raw.substring(0, lb).trim()
            } else raw
            // A raw value made up only of a suffix, such as "{ab}", trims to empty and is dropped.
            if (code.isEmpty()) return
            Log.i(TAG, "broadcast $action code=\"$code\"")
            onScan?.invoke(code)
        }
    }

    /**
     * 触发一次扫码。
     */
    fun startScan(): Boolean {
        // Registers before triggering so that a quick result broadcast is not missed.
        if (!receiverRegistered) register()
        return try {
            logScannerPackages()
            val intent = Intent(ACTION_KEYCODE)
            intent.putExtra(EXTRA_KEYVALUE, KEYVALUE_SCAN)
            // True means only that the broadcast was sent; the code arrives later in the receiver.
            context.sendBroadcast(intent)
            Log.i(TAG, "sendBroadcast $ACTION_KEYCODE keyvalue=$KEYVALUE_SCAN at=${System.currentTimeMillis()} (扫码头应亮灯)")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "startScan sendBroadcast failed: ${e.message}", e)
            false
        }
    }

    fun startCameraFallback(): Boolean {
        // Returns true while a scan is open, so repeated calls do not stack scanner activities.
        if (cameraScanInFlight) {
            return true
        }
        return try {
            cameraScanInFlight = true
            IntentIntegrator(activity).run {
                setDesiredBarcodeFormats(listOf(IntentIntegrator.QR_CODE))
                setPrompt("")
                setBeepEnabled(true)
                setBarcodeImageEnabled(false)
                setOrientationLocked(false)
                initiateScan()
            }
            Log.i(TAG, "camera fallback scan launched")
            true
        } catch (e: Throwable) {
            cameraScanInFlight = false
            Log.w(TAG, "camera fallback scan launch failed: ${e.message}", e)
            false
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // parseActivityResult returns null for request codes not its own, so false tells the
        // caller to handle the result elsewhere.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            ?: return false
        // Cleared for any result of ours, including a cancel, so the next camera scan can start.
        cameraScanInFlight = false
        val code = result.contents?.trim().orEmpty()
        if (code.isEmpty()) {
            Log.i(TAG, "camera fallback scan cancelled or empty")
            // A cancelled or empty scan counts as consumed, but onScan is not called.
            return true
        }
        Log.i(TAG, "camera fallback scan code=\"$code\"")
        onScan?.invoke(code)
        return true
    }

    private fun logScannerPackages() {
        // Used only for diagnostics: whether these packages are visible does not change what
        // startScan does.
        val candidates = listOf("com.nfc.scanner", "com.smartdevice.aidl")
        for (pkg in candidates) {
            try {
                val info = context.packageManager.getPackageInfo(pkg, 0)
                Log.i(TAG, "scanner package visible package=$pkg version=${info.versionName}")
            } catch (_: PackageManager.NameNotFoundException) {
                Log.i(TAG, "scanner package not visible package=$pkg")
            } catch (e: Throwable) {
                Log.w(TAG, "scanner package probe failed package=$pkg error=${e.message}")
            }
        }
    }

    fun stopScan() {
        // 广播模式,无需主动关,扫码头读完自动灭灯
        Log.i(TAG, "stopScan (广播方式无需软关,扫码头读完自动灭灯)")
    }

    fun detach() {
        // Unregister errors are ignored and the flag is reset, so a later register() registers
        // again.
        try { if (receiverRegistered) context.unregisterReceiver(receiver) } catch (_: Throwable) {}
        receiverRegistered = false
    }
}
