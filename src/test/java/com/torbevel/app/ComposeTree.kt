package com.torbevel.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helper: reads and clicks the composed semantics tree of every window of an activity. */
object ComposeTree {
    /**
     * Launches MainActivity with the choreographer paused: the app's infinite animations would
     * otherwise make every looper idle run frames forever.
     */
    fun launch(
        controller: org.robolectric.android.controller.ActivityController<MainActivity> =
            org.robolectric.Robolectric.buildActivity(MainActivity::class.java),
    ): MainActivity {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        freshComposeMainDispatcher()
        return controller.setup().get().also { idle() }
    }

    /**
     * Compose keeps its main-thread dispatcher in a process-wide lazy holding the Choreographer of the
     * first test; Robolectric gives every test a new one. Re-arming the lazy lets this test's frames
     * reach the recomposer.
     */
    private fun freshComposeMainDispatcher() {
        val type = androidx.compose.ui.platform.AndroidUiDispatcher::class.java
        val dispatcher = type.getDeclaredConstructor(android.view.Choreographer::class.java, android.os.Handler::class.java)
            .apply { isAccessible = true }
            .newInstance(android.view.Choreographer.getInstance(), android.os.Handler(Looper.getMainLooper()))
        val lazy = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, dispatcher + dispatcher.frameClock)
    }

    /**
     * Runs the main looper for [ms] of looper time. State written on other threads reaches the
     * recomposer through Compose's snapshot manager, which the first test's dispatcher holds: send
     * the apply notifications here, as the compose test rule does.
     */
    fun idle(ms: Long = 100) {
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Roots of the activity window and of dialogs (their own windows). */
    private fun allRoots(activity: Activity): List<ViewRootForTest> {
        // the window list is process-wide and keeps earlier tests' windows: only this activity's count
        val views = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(activity.windowManager).views
            .filter { v -> generateSequence(v.context) { (it as? android.content.ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === activity }
        // Compose lays out inside draw, which Robolectric's frames skip: lay out as the test rule does.
        return (listOf(activity.window.decorView) + views).distinct().flatMap { roots(it) }.distinct()
            .onEach { it.measureAndLayoutForTest() }
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    fun allNodes(activity: Activity): List<SemanticsNode> =
        allRoots(activity).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(activity: Activity): List<String> = allNodes(activity).flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList())
    }

    private fun label(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Clicks the first clickable node whose own or descendants' text/description equals [text]. */
    fun click(activity: Activity, text: String, index: Int = 0) {
        val matches = settle { allNodes(activity).filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { text in label(it) }
        } }
        // innermost clickable match first
        val target = matches.filter { m -> matches.none { it !== m && nodes(m).contains(it) } }.getOrNull(index)
            ?: error("no clickable '$text' in ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Runs the main looper until [done] holds (work on other dispatchers posts back to it), at most [ms]. */
    fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            idle(20)
            Thread.sleep(20)
        }
        idle()
    }

    /** Re-reads [find] while frames pass (a new dialog window takes some to lay out), up to 3 s of looper time. */
    private fun <T> settle(find: () -> List<T>): List<T> {
        repeat(30) { find().let { if (it.isNotEmpty()) return it }; idle() }
        return find()
    }

    fun typeInto(activity: Activity, label: String, value: String) {
        val field = settle { allNodes(activity).filter { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && nodes(n).any { label in label(it) }
        } }.first()
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        idle()
    }
}
