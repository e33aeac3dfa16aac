/*
 * Renders a SceneDef tree onto a Compose DrawScope. drawScene fits the scene to the view and clips
 * it. drawNode then walks each node, applying its matrix and optional motion before drawBody fills
 * and strokes a primitive or recurses into a group's children. Colours come from palette
 * references, CSS colour strings or gradient definitions, and gradients are placed against the
 * node's bounds. Semi-transparent groups and nodes with a cut are drawn into an offscreen layer,
 * so their alpha and circular hole apply once to the combined result.
 */
package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.max

// 합성 레이어 범위 — 장면 좌표 전체를 넉넉히 덮는다.
private val LAYER_BOUNDS = Rect(-4000f, -4000f, 4000f, 4000f)

/** 한 장의 장면을 그린다 — 비율을 유지한 채 화면을 덮도록 확대한다(s = max(vw/W, vh/H)). */
fun DrawScope.drawScene(def: SceneDef, palette: Map<String, Color>, time: Float, motion: Boolean) {
    // This is a cover scale: for a 1080×1920 view and a 400×800 scene, 1080/400=2.7 beats
    // 1920/800=2.4, so s=2.7 and the scene overflows vertically.
    val s = max(size.width / def.width, size.height / def.height)
    val ctx = SceneContext(def, palette, time, motion, Size(def.width, def.height))
    // 그림이 뷰 밖으로 나가지 않도록 클립부터 잡는다.
    clipRect(0f, 0f, size.width, size.height) {
        withTransform({
            // 가로는 중앙 정렬, 세로는 바닥 정렬.
            translate((size.width - def.width * s) / 2f, size.height - def.height * s)
            scale(s, s, Offset.Zero)
        }) {
            def.nodes.forEach { drawNode(it, ctx) }
        }
    }
}

private fun DrawScope.drawNode(node: SceneNode, ctx: SceneContext) {
    // Motion is computed only when animation is enabled; otherwise only the node's static matrix
    // and opacity apply.
    val motion = if (ctx.motion) motionFor(node, ctx.time, ctx.view) else null
    // Alpha is taken from the motion first, then the node's own opacity, then fully opaque.
    val alpha = motion?.alpha ?: node.opacity ?: 1f
    withTransform({
        // The matrix is applied before motion, so motion offsets, rotation and scaling act inside
        // the node's own coordinate frame.
        node.matrix4?.let { transform(it) }
        motion?.let { applyMotion(it) }
    }) {
        // 반투명 그룹 / cut 레이어는 '모아서 한 번에 합성'해야 자식끼리 겹친 자리가 이중으로 쌓이지 않는다.
        if ((node.type == 'g' && alpha < 1f) || node.cut != null) {
            val canvas = drawContext.canvas
            canvas.saveLayer(LAYER_BOUNDS, Paint().also { it.alpha = alpha })
            // The layer paint already carries the alpha, so the body draws at full opacity inside
            // it; passing alpha again would dim the node twice.
            drawBody(node, ctx, 1f)
            canvas.restore()
        } else {
            drawBody(node, ctx, alpha)
        }
    }
}

/**
 * Each step is skipped when it would be an identity; translation comes first, then rotation and
 * scaling around the same pivot.
 */
private fun DrawTransform.applyMotion(m: NodeMotion) {
    if (m.dx != 0f || m.dy != 0f) translate(m.dx, m.dy)
    if (m.rotate != 0f) rotate(m.rotate, m.pivot)
    if (m.scaleX != 1f || m.scaleY != 1f) scale(m.scaleX, m.scaleY, m.pivot)
}

/** g 자식 또는 원시 도형을 그리고, cut이 있으면 그 원 자리를 지운다. */
private fun DrawScope.drawBody(node: SceneNode, ctx: SceneContext, alpha: Float) {
    if (node.type == 'g') {
        node.children.forEach { drawNode(it, ctx) }
    } else {
        // A fill or stroke whose colour can't be resolved gives no brush and is skipped without
        // drawing.
        brushFor(node.fill, node, ctx)?.let { b -> fillShape(node, b, alpha) }
        node.stroke?.let { st -> brushFor(st.color, node, ctx)?.let { b -> strokeShape(node, st, b, alpha) } }
    }
    // cut = [cx, cy, r] — 합성 레이어 안에서 원 모양 구멍을 낸다.
    node.cut?.let { cut ->
        drawCircle(Color.Black, cut[2], Offset(cut[0], cut[1]), blendMode = BlendMode.Clear)
    }
}

/**
 * For 'e' nodes, x,y is the centre and w,h are radii, so the oval's box spans twice w and h; for
 * 'r' nodes, an rx of zero falls back to a plain rectangle.
 */
private fun DrawScope.fillShape(node: SceneNode, brush: Brush, alpha: Float) {
    val rr = CornerRadius(node.rx)
    when (node.type) {
        'r' -> if (node.rx > 0f)
            drawRoundRect(brush, Offset(node.x, node.y), Size(node.w, node.h), rr, alpha = alpha)
        else drawRect(brush, Offset(node.x, node.y), Size(node.w, node.h), alpha = alpha)
        'c' -> drawCircle(brush, node.r, Offset(node.x, node.y), alpha = alpha)
        'e' -> drawOval(brush, Offset(node.x - node.w, node.y - node.h), Size(node.w * 2, node.h * 2), alpha = alpha)
        'p', 'y' -> drawPath(checkNotNull(node.path), brush, alpha = alpha)
    }
}

/**
 * Dashing and round caps come from the StrokeDef; for 'l' nodes, (x,y) is the start and (w,h) the
 * end point, and the line reuses the stroke's width, cap and dash.
 */
private fun DrawScope.strokeShape(node: SceneNode, st: StrokeDef, brush: Brush, alpha: Float) {
    val stroke = Stroke(
        width = st.width,
        cap = if (st.round) StrokeCap.Round else StrokeCap.Butt,
        pathEffect = st.dash?.let { PathEffect.dashPathEffect(it, 0f) },
    )
    val rr = CornerRadius(node.rx)
    when (node.type) {
        'r' -> if (node.rx > 0f)
            drawRoundRect(brush, Offset(node.x, node.y), Size(node.w, node.h), rr, alpha = alpha, style = stroke)
        else drawRect(brush, Offset(node.x, node.y), Size(node.w, node.h), alpha = alpha, style = stroke)
        'c' -> drawCircle(brush, node.r, Offset(node.x, node.y), alpha = alpha, style = stroke)
        'e' -> drawOval(brush, Offset(node.x - node.w, node.y - node.h), Size(node.w * 2, node.h * 2), alpha = alpha, style = stroke)
        'l' -> drawLine(brush, Offset(node.x, node.y), Offset(node.w, node.h), st.width, stroke.cap, stroke.pathEffect, alpha)
        'p', 'y' -> drawPath(checkNotNull(node.path), brush, alpha = alpha, style = stroke)
    }
}

private fun brushFor(ref: String?, node: SceneNode, ctx: SceneContext): Brush? {
    if (ref == null) return null
    return when {
        // "url:" refs look up a gradient by name; an unknown name, or a gradient with fewer than
        // two usable stops, gives null.
        ref.startsWith("url:") -> ctx.def.gradients[ref.removePrefix("url:")]?.let { gradientBrush(it, node.bounds, ctx) }
        else -> colorOf(ref, ctx.palette)?.let { SolidColor(it) }
    }
}

/**
 * "var:" refs are palette keys; anything else is parsed as a CSS colour.
 */
private fun colorOf(ref: String, palette: Map<String, Color>): Color? =
    if (ref.startsWith("var:")) palette[ref.removePrefix("var:")] else parseCssColor(ref)

/** a~d는 도형 bbox에 대한 비율 좌표다 — 방사형은 (a, b)가 중심, c가 긴 변 대비 반지름. */
private fun gradientBrush(g: GradientDef, box: Rect, ctx: SceneContext): Brush? {
    // Stops whose colour can't be resolved are dropped, and each stop's opacity multiplies the
    // colour's own alpha.
    val stops = g.stops.mapNotNull { st ->
        colorOf(st.color, ctx.palette)?.let { st.offset to it.copy(alpha = it.alpha * st.opacity) }
    }
    if (stops.size < 2) return null
    val colorStops = stops.toTypedArray()
    return if (g.radial) {
        // Example: a box with left 10 and width 100 and a=0.5 gives cx=60; the radius scales with
        // the longer side, so c=0.5 on a 100×40 box gives 50.
        val cx = box.left + g.a * box.width
        val cy = box.top + g.b * box.height
        Brush.radialGradient(
            *colorStops, center = Offset(cx, cy),
            radius = g.c * maxOf(box.width, box.height),
        )
    } else {
        // Linear start and end are bbox fractions, with a,b as the start and c,d as the end, so
        // 0,0 to 1,0 runs left to right across the shape.
        val sx = box.left + g.a * box.width
        val sy = box.top + g.b * box.height
        val ex = box.left + g.c * box.width
        val ey = box.top + g.d * box.height
        Brush.linearGradient(*colorStops, start = Offset(sx, sy), end = Offset(ex, ey))
    }
}

/** CSS 색 형식 — #rgb / #rrggbb(불투명 간주) / rgb(…) / rgba(…). */
fun parseCssColor(value: String): Color? {
    val v = value.trim()
    if (v.startsWith("#")) {
        // A three-digit hex doubles each digit, so "#abc" becomes "aabbcc"; any length other than
        // 6 after that returns null.
        val hex = v.drop(1).let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
        if (hex.length != 6) return null
        // The alpha byte is forced to FF, so hex colours are always opaque.
        return Color((0xFF000000L or hex.toLong(16)).toInt())
    }
    // Only rgb(…) or rgba(…) spanning the whole trimmed string matches; any other text returns
    // null.
    val m = Regex("""rgba?\(([^)]*)\)""").matchEntire(v) ?: return null
    val parts = m.groupValues[1].split(",").map { it.trim() }
    // Channels are 0–255 values divided by 255, so rgb(255, 51, 0) gives 1, 0.2 and 0.
    val (r, g, b) = parts.take(3).map { it.toFloat() / 255f }
    // The fourth part is used as-is on a 0–1 scale, and is fully opaque when absent.
    val a = parts.getOrNull(3)?.toFloat() ?: 1f
    return Color(r, g, b, a)
}
