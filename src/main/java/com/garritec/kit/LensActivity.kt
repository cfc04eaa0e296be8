package com.garritec.kit

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * The base of a full-screen view-finder activity: a black [canvas] to draw on, the gestures
 * (tap, long press or double tap, swipe left for [next] and right for [prev], back), list
 * dialogs, a repeating timer and permission requests.
 */
abstract class LensActivity : Activity() {
    lateinit var canvas: FrameLayout
    /** True while one of its dialogs is open. */
    val busy get() = open > 0
    private var open = 0

    private val handler = Handler(Looper.getMainLooper())
    private var waiting: (() -> Unit)? = null

    abstract fun tap()
    abstract fun hold()
    abstract fun next()
    abstract fun prev()
    /** The back key; false leaves the default (closing the app). */
    abstract fun back(): Boolean
    /** The screen must be drawn again. */
    abstract fun draw()

    private val gestures by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { tap(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean { hold(); return true }
            override fun onLongPress(e: MotionEvent) { hold() }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (abs(vx) < abs(vy)) return false
                if (vx < 0) next() else prev()
                return true
            }
        })
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        canvas = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(canvas)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        gestures.onTouchEvent(ev) || super.dispatchTouchEvent(ev)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!back()) super.onBackPressed()
    }

    /** Full screen with the system bars hidden and the screen kept on, or back to normal. */
    fun bare(on: Boolean) {
        val keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (on) window.addFlags(keep) else window.clearFlags(keep)
        window.insetsController?.let {
            if (on) it.hide(WindowInsets.Type.systemBars()) else it.show(WindowInsets.Type.systemBars())
        }
    }

    /** Runs [block] every [ms] on the main thread until the activity is destroyed. */
    fun every(ms: Long, block: () -> Unit) {
        handler.postDelayed(object : Runnable {
            override fun run() { block(); handler.postDelayed(this, ms) }
        }, ms)
    }

    /** Runs [block] now when [perms] are granted, else once the user grants them. */
    fun need(perms: Array<String>, block: () -> Unit) {
        if (perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) block()
        else { waiting = block; requestPermissions(perms, 1) }
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        if (code == 1 && results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
            waiting?.invoke()
        waiting = null
    }

    /** A list dialog; picking a row runs its action. */
    fun choose(title: String, items: List<Pair<String, () -> Unit>>) {
        open++
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
            .setOnDismissListener { open--; draw() }
            .show()
    }

    /** The tools list; its title also says when the compass gives nothing. */
    fun tools(title: String, head: Head, acts: List<Pair<String, () -> Unit>>) {
        choose(title + "…" + (if (head.north == null) " (나침반 없음)" else ""), acts)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
