package com.garritec.kit

/** Text helpers for the screen. */
object Lens {
    /** [s] cut to at most [n] characters, ending in "…" when cut. */
    fun clip(s: String, n: Int): String = if (s.length <= n) s else s.take(n - 1) + "…"
}
