/*
 * Writes plain text to the system clipboard and reports success as a boolean. copyWithToast calls
 * copy and shows one of two caller-supplied messages based on that result.
 */
package com.belrania.radar.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * 剪贴板写入的统一出口。
 *
 * 本处保证**永不向外抛**：取不到服务、转换失败、写入异常一律吞掉，
 * 靠返回布尔与调用方的 Toast 让用户有反馈。
 *
 * 纯写入，不读剪贴板内容；label 由调用方给。
 */
object Clipboard {

    /** 把 [text] 以 [label] 写入系统剪贴板。成功返回 true；失败（取不到服务/转换异常/写入抛）返回 false，**从不抛**。 */
    fun copy(context: Context, label: String, text: String): Boolean = runCatching {
        // A missing service, or one that is not a ClipboardManager, returns false instead of
        // failing a cast.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return@runCatching false
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        true
    }.getOrDefault(false)

    /** 写剪贴板 + 弹提示：成功显示 [success]、失败显示 [failure]。 */
    fun copyWithToast(context: Context, label: String, text: String, success: String, failure: String) {
        val ok = copy(context, label, text)
        // Showing the toast is wrapped too, so giving feedback can never throw out of this method.
        runCatching { Toast.makeText(context, if (ok) success else failure, Toast.LENGTH_SHORT).show() }
    }
}
