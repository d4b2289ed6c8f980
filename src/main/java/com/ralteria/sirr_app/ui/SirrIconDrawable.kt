package com.ralteria.sirr_app.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser

/**
 * One glyph of the Dart side's icon set, drawn from its outline so the native screens show the
 * same icons as the Flutter ones. It fills its bounds, in the colour of the tint its view gives it.
 */
class SirrIconDrawable private constructor(
    private val shape: Path,
    private val viewport: Float,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val scale = Matrix()
    private val scaled = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        scale.setScale(b.width() / viewport, b.height() / viewport)
        scale.postTranslate(b.left.toFloat(), b.top.toFloat())
        shape.transform(scale, scaled)
        canvas.drawPath(scaled, paint)
    }

    /** ImageView's tint arrives here; the glyph takes its default colour. */
    override fun setTintList(tint: ColorStateList?) {
        tint?.let { paint.color = it.defaultColor; invalidateSelf() }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /**
         * The glyph [map] describes, with these keys:
         * - `"path"` (String, required): the glyph's outline as SVG path data (`M`, `L`, `C`, `Q`,
         *   `A`, `Z` and the rest, as in an Android vector drawable's `pathData`);
         * - `"viewport"` (number, optional): the side of the square the path's coordinates are
         *   measured in; 24 (the Material icon grid) when missing.
         *
         * A missing path, or one that does not parse, throws a RuntimeException.
         */
        fun shapeFrom(map: Map<Any?, Any?>): SirrIconDrawable = SirrIconDrawable(
            PathParser.createPathFromPathData(map["path"] as String? ?: throw IllegalArgumentException()),
            (map["viewport"] as Number?)?.toFloat() ?: 24f,
        )
    }
}
