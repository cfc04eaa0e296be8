package com.garritec.kit

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** A view that hands its canvas, width and height in pixels and the frame's time in ms to [draw]. */
class Sketch(context: Context, private val draw: (Canvas, Float, Float, Long) -> Unit) : View(context) {
    override fun onDraw(canvas: Canvas) {
        draw(canvas, width.toFloat(), height.toFloat(), drawingTime)
    }
}
