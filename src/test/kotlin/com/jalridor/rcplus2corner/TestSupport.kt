package com.jalridor.rcplus2corner

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; background work gets up to five seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000L
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/** Every TextView (buttons included) below this view, depth first. */
fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.textContaining(part: String): TextView? = texts().firstOrNull { it.text.toString().contains(part) }

fun View.allText(): String = texts().joinToString("\n") { it.text }

/** The view the activity shows now. */
fun Activity.content(): View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
