package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.max
import kotlin.math.min

// 씬 노드 — 자산 JSON의 Kotlin 표현.
class SceneNode(
    val type: Char,                 // g r e c l y p
    val x: Float, val y: Float,     // r:x,y  e/c:cx,cy  l:x1,y1
    val w: Float, val h: Float,     // r:w,h  e:rx,ry    l:x2,y2
    val r: Float, val rx: Float,    // c:r    r:corner
    val d: String?, val fill: String?, val opacity: Float?,
    val stroke: StrokeDef?, val matrix: FloatArray?, val classes: List<String>,
    val fillBox: Boolean, val delay: Float?, val cut: FloatArray?,
    val children: List<SceneNode>,
) {
    // 한 번만 파싱/할당(p: SVG 경로, y: 다각형).
    val path: Path? by lazy {
        // "p" and "y" require d; a null d throws on first access.
        when (type) {
            'p' -> PathParser().parsePathString(checkNotNull(d)).toPath()
            'y' -> polygon(checkNotNull(d))
            else -> null
        }
    }

    val matrix4: Matrix? by lazy {
        // Affine [a, b, c, d, e, f] becomes the column-major 4x4 form, with translation e, f at
        // indices 12 and 13.
        matrix?.let { m -> Matrix(floatArrayOf(m[0], m[1], 0f, 0f, m[2], m[3], 0f, 0f, 0f, 0f, 1f, 0f, m[4], m[5], 0f, 1f)) }
    }

    // 노드 자신의 좌표계에서의 경계 — 한 번만 계산(캐시).
    val bounds: Rect by lazy {
        // Groups and unknown types union their children's bounds in this node's space; no children
        // gives Rect.Zero.
        when (type) {
            'r' -> Rect(x, y, x + w, y + h)
            'e' -> Rect(x - w, y - h, x + w, y + h)
            'c' -> Rect(x - r, y - r, x + r, y + r)
            'l' -> Rect(min(x, w), min(y, h), max(x, w), max(y, h))
            'p', 'y' -> checkNotNull(path).getBounds()
            else -> children.map { it.boundsInParent() }.reduceOrNull { a, b -> a.union(b) } ?: Rect.Zero
        }
    }

    // 부모 좌표계에서의 경계 — 변환 행렬을 반영.
    private fun boundsInParent(): Rect {
        val m = matrix ?: return bounds
        val c = listOf(bounds.topLeft, bounds.topRight, bounds.bottomLeft, bounds.bottomRight)
        // All four corners are mapped because rotation moves the extremes: [0,1,-1,0,0,0] turns
        // (0,0,10,5) into (-5,0,0,10).
        val pts = c.map { Offset(m[0] * it.x + m[2] * it.y + m[4], m[1] * it.x + m[3] * it.y + m[5]) }
        return Rect(pts.minOf { it.x }, pts.minOf { it.y }, pts.maxOf { it.x }, pts.maxOf { it.y })
    }

}
