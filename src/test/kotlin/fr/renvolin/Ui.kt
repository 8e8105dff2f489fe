package fr.renvolin

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* Test helpers: drive the app's Compose UI under Robolectric through its semantics tree. */

/**
 * Lets the main looper's clock run for [ms], with real time for work on other threads. Compose lays
 * out while drawing, which Robolectric does not do: each step lays the screens out.
 */
fun idle(ms: Long = 100) {
    repeat((ms / 20).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        roots().filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
        Thread.sleep(2)
    }
}

/** Every window's root views (activities and dialogs). */
private fun roots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    val field = global.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (field.get(instance) as List<View>).toList()
}

private fun composeRoots(v: View): List<ViewRootForTest> = when {
    v is ViewRootForTest -> listOf(v)
    v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

fun nodes(): List<SemanticsNode> {
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return roots().filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** All texts on screen, in tree order. */
fun texts(): List<String> = nodes().flatMap { it.texts() }

fun find(text: String): SemanticsNode? = nodes().firstOrNull { text in it.texts() }
    ?: nodes().firstOrNull { n -> n.texts().any { text in it } }

/** Waits until [done], with the main looper and other threads running meanwhile. */
fun eventually(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) idle(40)
}

/** Waits until a text containing [text] shows. */
fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNode {
    eventually(timeoutMs) { find(text) != null }
    return find(text) ?: fail("« $text » not shown; on screen: ${texts()}").let { error("unreachable") }
}

/** Waits for a text matching [pattern]; returns it. */
fun waitFor(pattern: Regex, timeoutMs: Long = 10_000): String {
    eventually(timeoutMs) { texts().any { pattern.matches(it) } }
    return texts().firstOrNull { pattern.matches(it) } ?: fail("nothing like $pattern on screen: ${texts()}").let { error("unreachable") }
}

fun waitGone(text: String, timeoutMs: Long = 10_000) {
    eventually(timeoutMs) { find(text) == null }
    if (find(text) != null) fail("« $text » still shown")
}

private fun SemanticsNode.withAction(has: (SemanticsNode) -> Boolean): SemanticsNode {
    var n: SemanticsNode? = this
    while (n != null && !has(n)) n = n.parent
    return n ?: fail("no action above ${texts()}").let { error("unreachable") }
}

/** The texts of the clickable part (a card, a button) that holds [text]. */
fun card(text: String): List<String> {
    fun all(n: SemanticsNode): List<String> = n.texts() + n.children.flatMap { all(it) }
    fun clickable(n: SemanticsNode?): SemanticsNode? =
        if (n == null || n.config.getOrNull(SemanticsActions.OnClick) != null) n else clickable(n.parent)
    waitFor(text)
    return all(nodes().filter { text in it.texts() }.firstNotNullOf { clickable(it) })
}

/** Whether a Text (not only an icon's description) shows exactly [text]. */
fun shownAsText(text: String) = nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

/** Clicks the clickable part that holds [text]. */
fun click(text: String) {
    waitFor(text).withAction { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle(200)
}

/** Focuses the focusable part that holds [text]. */
fun focus(text: String) {
    waitFor(text).withAction { it.config.getOrNull(SemanticsActions.RequestFocus) != null }
        .config[SemanticsActions.RequestFocus].action!!.invoke()
    idle(200)
}

fun focused(): List<String> = nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
    .flatMap { n -> n.texts() + n.children.flatMap { it.texts() } }

/** Types into the text field shown with [label] (its placeholder, or its current value). */
fun type(label: String, value: String) {
    nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null &&
        (label in n.texts() || n.children.any { label in it.texts() } ) }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle(100)
}

/** A remote key, pressed and released. */
fun key(activity: android.app.Activity, code: Int) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    idle(200)
}
