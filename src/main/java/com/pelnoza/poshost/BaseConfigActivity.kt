/*
 * Builds a first-run settings form entirely in code, prefills it from a ConfigStore, checks the
 * input and saves it, then finishes with RESULT_OK. Each subclass supplies terminalAppProfile,
 * which picks the title, locks the role radio buttons, and through runsLocalCore decides which
 * fields are shown and whether the save runs in self-hosting mode. In self-hosting mode the cloud
 * address and license fields are shown. Otherwise the host and pos-ui port fields are shown.
 * onCreate must run before anything else, because it assigns the store and every lateinit view
 * that onSave later reads.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * 配置页骨架:POS 与 Waiter 共用，只在角色锁定、默认值和文案上不同。
 */
abstract class BaseConfigActivity : Activity() {

    /**
     * Assigned in onCreate together with all the lateinit views below. The save button only exists
     * after that point, so onSave never sees an unassigned field.
     */
    private lateinit var store: ConfigStore
    private lateinit var roleGroup: RadioGroup
    private lateinit var rolePos: RadioButton
    private lateinit var roleWaiter: RadioButton
    private lateinit var hostLabel: TextView
    private lateinit var hostEdit: EditText
    private lateinit var uiPortLabel: TextView
    private lateinit var uiPortEdit: EditText
    private lateinit var lanPortEdit: EditText
    private lateinit var cloudLabel: TextView
    private lateinit var cloudEdit: EditText
    private lateinit var licenseLabel: TextView
    private lateinit var licenseEdit: EditText
    private lateinit var noteEdit: EditText

    /**
     * The only per-subclass input. It sets the title text, the locked role choice and, via
     * runsLocalCore, both the visible fields and the selfHost flag passed to store.save.
     */
    protected abstract val terminalAppProfile: TerminalAppProfile


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ConfigStore(this)

        val root = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        root.addView(col, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        col.addView(TextView(this).apply {
            text = if (terminalAppProfile == TerminalAppProfile.CASHIER) {
                "PELNOZA Cashier 首次配置"
            } else {
                "PELNOZA Waiter 首次配置"
            }
            textSize = 22f
            setPadding(0, 0, 0, dp(8))
        })
        col.addView(TextView(this).apply {
            text = "填写本店核服务器地址(Mac 的局域网 IP),保存后即可使用。"
            textSize = 14f
            setPadding(0, 0, 0, dp(24))
        })

        col.addView(TextView(this).apply {
            text = "终端角色"
            textSize = 16f
            setPadding(0, 0, 0, dp(4))
        })
        roleGroup = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        rolePos = RadioButton(this).apply {
            text = "收银台(POS)—— 自跑核 + 全功能(跑在 POS 机)"
            textSize = 15f
        }
        roleWaiter = RadioButton(this).apply {
            text = "服务员(Waiter)—— 客户端轻模式 + 只点餐/桌台/排队(跑在手持机)"
            textSize = 15f
        }
        roleGroup.addView(rolePos)
        roleGroup.addView(roleWaiter)
        // The radio buttons only mirror the profile and are disabled, so the user cannot change
        // the role here. The role that does not apply is then hidden.
        rolePos.isChecked = terminalAppProfile == TerminalAppProfile.CASHIER
        roleWaiter.isChecked = terminalAppProfile == TerminalAppProfile.WAITER
        rolePos.isEnabled = false
        roleWaiter.isEnabled = false
        if (terminalAppProfile == TerminalAppProfile.CASHIER) {
            roleWaiter.visibility = View.GONE
        } else {
            rolePos.visibility = View.GONE
        }
        col.addView(roleGroup)
        col.addView(TextView(this).apply {
            text = "收银台=本机既是收银终端也是本店服务器,其他手持机可连本机 IP;服务员=手持机连店里 POS 机的核,界面只留点餐/桌台/排队。"
            textSize = 12f
            setPadding(0, dp(2), 0, dp(16))
        })

        hostLabel = label("店核服务器 IP / host")
        col.addView(hostLabel)
        hostEdit = field("如 192.168.3.88", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, store.host() ?: "")
        col.addView(hostEdit)

        uiPortLabel = label("pos-ui 端口(默认 9200)")
        col.addView(uiPortLabel)
        // Ports are prefilled only once the store reports it is configured. On first run the field
        // stays empty and shows the hint. A blank field is passed to store.save as a null port.
        uiPortEdit = field("9200", InputType.TYPE_CLASS_NUMBER, if (store.isConfigured()) store.uiPort().toString() else "")
        col.addView(uiPortEdit)

        col.addView(label("连核端口(默认 9275)"))
        lanPortEdit = field("9275", InputType.TYPE_CLASS_NUMBER, if (store.isConfigured()) store.lanPort().toString() else "")
        col.addView(lanPortEdit)

        cloudLabel = label("云服务器地址(店核机连它拉菜单/账号)")
        col.addView(cloudLabel)
        cloudEdit = field(
            "如 http://192.168.3.88:9090",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            store.cloudBase() ?: defaultCloudBaseForTest(),
        )
        col.addView(cloudEdit)

        licenseLabel = label("门店 license token(店级,粘贴;测试默认=store33)")
        col.addView(licenseLabel)
        licenseEdit = field(
            "eyJ... (店级 license JWT)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            store.licenseToken() ?: bundledTestLicense(),
        )
        col.addView(licenseEdit)

        col.addView(label("店号 / 备注(可选)"))
        noteEdit = field("如 曼谷1号店", InputType.TYPE_CLASS_TEXT, store.storeNote() ?: "")
        col.addView(noteEdit)

        col.addView(Button(this).apply {
            text = "保存并进入"
            setPadding(0, dp(12), 0, dp(12))
            // If the button has no layout params yet, the safe cast falls back to new
            // MATCH_PARENT/WRAP_CONTENT params, so the top margin has something to attach to.
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                topMargin = dp(24)
            }
            setOnClickListener { onSave() }
        })

        setContentView(root)
        // This has to run after every field view exists, because applyRoleUi touches all of them.
        applyRoleUi(isSelfHostSelected())
    }

    /**
     * The mode comes from the profile, not from the radio buttons, which cannot change.
     */
    private fun isSelfHostSelected(): Boolean = terminalAppProfile.runsLocalCore


    private fun applyRoleUi(selfHost: Boolean) {
        hostLabel.visibility = if (selfHost) View.GONE else View.VISIBLE
        hostEdit.visibility = if (selfHost) View.GONE else View.VISIBLE
        // The pos-ui port follows the host field's visibility. The LAN port and note fields stay
        // visible in both modes.
        uiPortLabel.visibility = hostLabel.visibility
        uiPortEdit.visibility = hostEdit.visibility
        cloudLabel.visibility = if (selfHost) View.VISIBLE else View.GONE
        cloudEdit.visibility = if (selfHost) View.VISIBLE else View.GONE
        licenseLabel.visibility = if (selfHost) View.VISIBLE else View.GONE
        licenseEdit.visibility = if (selfHost) View.VISIBLE else View.GONE
    }

    private fun onSave() {
        val selfHost = isSelfHostSelected()
        // This short profile string is saved together with the rest of the configuration.
        val thisProfile = if (terminalAppProfile == TerminalAppProfile.CASHIER) "pos" else "waiter"
        // WAITER 必须有 host
        val host = hostEdit.text.toString().trim()
        // Only client mode requires a valid host. In self-hosting mode the host text is still
        // passed to save as typed, even if blank.
        if (!selfHost && !ConfigStore.isValidHost(host)) {
            toast("服务员角色需填店里 POS 机的核 IP / host(不含 http:// 与端口)")
            return
        }
        val uiPort = uiPortEdit.text.toString().trim().toIntOrNull()
        val lanPort = lanPortEdit.text.toString().trim().toIntOrNull()
        // A blank port is allowed. Input like "70000" parses but is out of range, and "abc" parses
        // to null; both show a toast and stop the save.
        if (uiPortEdit.text.isNotBlank() && (uiPort == null || uiPort !in 1..65535)) {
            toast("pos-ui 端口需为 1..65535")
            return
        }
        if (lanPortEdit.text.isNotBlank() && (lanPort == null || lanPort !in 1..65535)) {
            toast("连核端口需为 1..65535")
            return
        }
        val note = noteEdit.text.toString().trim().ifBlank { null }
        // 仅 POS 自跑核需要 cloudBase + licenseToken
        val cloudBase = if (selfHost) {
            // The raw text goes through normalizeCloudBase first. Only a non-blank result is
            // checked, so an empty or null cloud address is saved without validation.
            val raw = ConfigStore.normalizeCloudBase(cloudEdit.text.toString())
            if (raw != null && raw.isNotBlank() && !ConfigStore.isValidCloudBase(raw)) {
                toast("云服务器地址需为 http(s)://host[:port]")
                return
            }
            raw
        } else null
        val licenseToken = if (selfHost) {
            // A blank license field becomes null rather than an empty token.
            licenseEdit.text.toString().trim().ifBlank { null }
        } else null

        // A false return from save is reported as a bad host format, and the screen stays open.
        if (!store.save(host, uiPort, lanPort, note, selfHost, cloudBase, licenseToken, thisProfile)) {
            toast("保存失败:host 格式不合法")
            return
        }
        // The confirmation reads the port and URL back from the store after saving, so it shows
        // what was actually stored.
        toast(
            if (selfHost)
                "已保存:收银台(POS)自跑核,端口 ${store.lanPort()}"
            else
                "已保存:服务员(Waiter)客户端连 ${store.derivedStartUrl()}"
        )
        setResult(RESULT_OK)
        finish()
    }

    private fun label(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, dp(12), 0, dp(4))
    }

    private fun field(hint: String, inputType: Int, preset: String): EditText = EditText(this).apply {
        this.hint = hint
        this.inputType = inputType
        setText(preset)
        gravity = Gravity.START
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    /** 测试默认 cloudBase:用已配置的 host 拼 9090 端口,未配置则为空。 */
    private fun defaultCloudBaseForTest(): String {
        val h = store.host()
        return if (h != null && h.isNotBlank()) "http://$h:${ConfigStore.DEFAULT_CLOUD_PORT}" else ""
    }

    /** 测试默认 license:assets/test_store_license.token(首次配置预填,可改可清空)。 */
    private fun bundledTestLicense(): String = try {
        // Any failure to open or read the asset yields an empty string, so the field then just
        // shows its hint.
        assets.open(ConfigStore.TEST_LICENSE_ASSET).bufferedReader().use { it.readText().trim() }
    } catch (_: Throwable) {
        ""
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.0, dp(24) gives 48
     * pixels, and at density 1.5, dp(3) gives 4.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val REQUEST_CODE = 3087
    }
}
