package com.garritec.kit

/** One position: where, how sure in metres, when (ms), and from which source. */
data class Fix(val at: Geo.At, val acc: Float, val ms: Long, val from: From) {
    enum class From { GPS, NET, SAVED }
}
