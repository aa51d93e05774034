package com.cydetra.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Shadows.shadowOf

/** Test helper: reads and drives the composed semantics tree of an activity. */
class Ui(activity: Activity) {
    fun settle(waitMs: Long = 0) {
        val end = System.currentTimeMillis() + waitMs
        do {
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            if (waitMs > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits, up to timeoutMs, for a node whose text contains [text]. */
    fun waitFor(text: String, timeoutMs: Long = 15000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            find(text)?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no \"$text\" on screen: ${texts()}")
            Thread.sleep(50)
        }
    }

    /** The node showing exactly [text], else the first whose text contains it. */
    fun find(text: String): SemanticsNode? = nodes().let { all ->
        all.firstOrNull { text in it.texts() } ?: all.firstOrNull { n -> n.texts().any { text in it } }
    }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the nearest clickable node at or above the one showing [text]. */
    fun click(text: String) {
        var n: SemanticsNode? = waitFor(text)
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the control beside the text [label] in its row: the next node, or the one before when [offset] is -1. */
    fun clickBeside(label: String, offset: Int = 1) {
        val n = waitFor(label)
        val row = n.parent!!.children
        row[row.indexOfFirst { it.id == n.id } + offset].config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the field labelled [label], else into the first field on screen. */
    fun type(label: String, value: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val n = fields.firstOrNull { f -> (f.texts() + f.children.flatMap { it.texts() }).any { label in it } } ?: fields.first()
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrElse(SemanticsProperties.Text) { emptyList() } +
            listOfNotNull(if (SemanticsProperties.EditableText in config) config[SemanticsProperties.EditableText] else null)).map { it.text }

    /** Every window's root view, dialogs and menus included. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** Topmost window first, so a dialog's button wins over the same text beneath it. */
    private fun nodes(): List<SemanticsNode> = windows().reversed().flatMap(::roots).flatMap { root ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        out
    }

    companion object {
        /** Popups poll their place on every frame, so a settle would never end: such endless work
         *  waits instead, as in Compose's own test rule. Call before the activity is built. */
        @OptIn(InternalComposeUiApi::class)
        fun pauseEndlessFrames() = WindowRecomposerPolicy.setFactory {
            it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
}
