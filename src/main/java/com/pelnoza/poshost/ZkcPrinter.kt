/*
 * Binds to a remote AIDL print service and wraps its print calls. bind() targets the service by
 * action plus package. When the connection arrives, the proxy is stored in a volatile field, the
 * module flag is set and a logging callback is registered, and onReady then reports the result. On
 * a disconnect the handle is cleared, false is reported and a rebind runs after 1500 ms on the
 * main looper. Each print call goes through require(), which throws while unbound. Some wrappers
 * swallow failures and return null or false, while others let them propagate, so callers should
 * call bind() and wait for onReady(true) first.
 */
package com.pelnoza.poshost

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.smartdevice.aidl.ICallBack
import com.smartdevice.aidl.IZKCService

/**
 * Wrapper for ZKC printer AIDL service.
 */
class ZkcPrinter(private val context: Context) {

    companion object {
        private const val TAG = "ZkcPrinter"

        /**
         * Used with PACKAGE to build an explicit intent, so bindService reaches only that
         * package's service.
         */
        private const val ACTION = "com.zkc.aidl.all"
        private const val PACKAGE = "com.smartdevice.aidl"

        private const val MODULE_PRINTER = 8
        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT = 2

        /**
         * registerCallBack and unregisterCallBack are both given this flag, so the two must stay
         * equal.
         */
        private const val CALLBACK_FLAG = "printbridge"
    }

    /**
     * Volatile so that a value written in the connection callbacks is visible to callers on any
     * thread; null means not bound.
     */
    @Volatile private var service: IZKCService? = null

    /** ICallBack 回调上报。 */
    private val callback = object : ICallBack.Stub() {
        override fun onReturnValue(data: ByteArray?, size: Int) {
            Log.i(TAG, "ICallBack.onReturnValue size=$size data=${data?.toString(Charsets.UTF_8)}")
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected: name=$name binder=$binder")
            // asInterface yields null for a null binder, and that null then flows to
            // onReady(false).
            val s = IZKCService.Stub.asInterface(binder)
            service = s

            // Setup and callback registration sit in separate try blocks, so a failed
            // setModuleFlag still lets the callback register and onReady fire.
            s?.let { svc ->
                try {
                    val model = svc.deviceModel
                    Log.i(TAG, "getDeviceModel() = $model")
                    svc.setModuleFlag(MODULE_PRINTER)
                    Log.i(TAG, "setModuleFlag($MODULE_PRINTER) OK")
                } catch (e: Throwable) {
                    Log.e(TAG, "post-connect setup failed", e)
                }
                try {
                    svc.registerCallBack(CALLBACK_FLAG, callback)
                    Log.i(TAG, "registerCallBack($CALLBACK_FLAG) OK")
                } catch (e: Throwable) {
                    Log.w(TAG, "registerCallBack failed (non-fatal): ${e.message}")
                }
            }

            // Reports true whenever a proxy exists, even if the setup above threw.
            onReady?.invoke(s != null)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "onServiceDisconnected: name=$name -> 自动重绑")
            // Cleared first so that print calls fail fast through require() during the outage.
            service = null
            onReady?.invoke(false)
            scheduleRebind()
        }
    }

    private val rebindHandler = Handler(Looper.getMainLooper())

    val isBound: Boolean
        get() {
            // Also checks binder liveness, so a proxy whose process has died reads as unbound
            // before onServiceDisconnected arrives.
            val s = service ?: return false
            return s.asBinder()?.isBinderAlive == true
        }

    /**
     * Should be set before bind(), because a failed bindService reports false synchronously.
     */
    var onReady: ((Boolean) -> Unit)? = null

    private fun scheduleRebind() {
        // Dropping pending posts turns repeated disconnects into a single rebind.
        rebindHandler.removeCallbacksAndMessages(null)
        rebindHandler.postDelayed({
            // Unbinds the stale connection first, ignoring errors, so the same ServiceConnection
            // is not bound twice.
            try { context.unbindService(connection) } catch (_: Throwable) {}
            Log.i(TAG, "rebind bindService ...")
            bind()
        }, 1500)
    }

    fun serviceHandle(): IZKCService? = service

    fun bind(): Boolean {
        val intent = Intent(ACTION).setPackage(PACKAGE)
        // A true result only means binding started; readiness arrives later through onReady.
        val ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        Log.i(TAG, "bindService(action=$ACTION pkg=$PACKAGE) -> $ok")
        if (!ok) onReady?.invoke(false)
        return ok
    }

    fun unbind() {
        // Cancels any scheduled rebind so that it cannot undo this unbind.
        rebindHandler.removeCallbacksAndMessages(null)
        try {
            service?.unregisterCallBack(CALLBACK_FLAG, callback)
        } catch (e: Throwable) {
            Log.w(TAG, "unregisterCallBack: ${e.message}")
        }
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
            Log.w(TAG, "unbind: $e")
        }
        service = null
    }

    private fun require(): IZKCService = service
        ?: throw IllegalStateException("打印服务未绑定(service=null)")

    fun setModuleForPrint() {
        try {
            require().setModuleFlag(MODULE_PRINTER)
        } catch (e: Throwable) {
            Log.w(TAG, "setModuleForPrint: ${e.message}")
        }
    }

    /**
     * setModuleForPrint swallows errors, but require() on the next line still throws while
     * unbound.
     */
    fun printerInit() {
        setModuleForPrint()
        require().printerInit()
    }

    fun getStatus(): String? = require().printerStatus

    fun serviceVersion(): String? = try {
        require().serviceVersion
    } catch (_: Throwable) { null }

    fun checkAvailable(): Boolean = try {
        require().checkPrinterAvailable()
    } catch (_: Throwable) { false }

    /** 打印小票位图：primary printBitmap + fallback printRasterImage。 */
    fun printReceiptBitmap(bitmap: Bitmap): Boolean {
        // Called outside the try, so an unbound service throws instead of falling back.
        val svc = require()
        return try {
            svc.printBitmap(bitmap)
            Log.i(TAG, "printBitmap() primary path completed")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "printBitmap failed, fallback printRasterImage: ${e.message}")
            // If the fallback throws as well, that exception propagates to the caller; otherwise
            // its boolean becomes the result.
            val fallback = svc.printRasterImage(bitmap)
            Log.i(TAG, "fallback printRasterImage() -> $fallback")
            fallback
        }
    }

    /** 生成二维码（返回 Bitmap，由调用方打印） */
    fun createQrCode(data: String, w: Int, h: Int): Bitmap? = try {
        // Returns null on any failure, including when the service is unbound.
        require().createQRCode(data, w, h)
    } catch (e: Throwable) {
        Log.w(TAG, "createQRCode failed: ${e.message}")
        null
    }

    fun printBitmap(bitmap: Bitmap) {
        require().printBitmap(bitmap)
    }

    /** 抬纸 N 行 */
    fun feed(lines: Int = 3) {
        try {
            // Sends the newlines as text, so lines=0 sends an empty string, and a negative count
            // makes repeat throw, which is logged here.
            require().printUnicodeText("\n".repeat(lines))
        } catch (e: Throwable) { Log.w(TAG, "feed: ${e.message}") }
    }
}
