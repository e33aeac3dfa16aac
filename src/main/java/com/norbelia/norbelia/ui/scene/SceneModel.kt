/*
 * Turns a scene JSON string into a SceneDef. It reads the canvas size, the trimmed string
 * variables and the named gradients, then builds the node tree recursively through parseNode and
 * each node's "ch" array. Keys read with getString, getDouble or getJSONArray are required and
 * throw JSONException when absent. Numbers read through optFloat fall back to 0.
 */
package com.norbelia.norbelia.ui.scene

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Smallest rectangle covering both, e.g. (0,0,2,2) with (1,1,5,3) gives (0,0,5,3).
 */
internal fun Rect.union(other: Rect) =
    Rect(min(left, other.left), min(top, other.top), max(right, other.right), max(bottom, other.bottom))

internal fun polygon(points: String): Path {
    // Any run of spaces or commas separates numbers, so "0,0 10,0 10 5" gives six floats.
    val nums = points.trim().split(Regex("[\\s,]+")).map { it.toFloat() }
    val path = Path()
    // The first pair is the start point, and later pairs draw straight segments.
    path.moveTo(nums[0], nums[1])
    var i = 2
    while (i < nums.size) {
        path.lineTo(nums[i], nums[i + 1]); i += 2
    }
    // Closing adds the edge from the last point back to the first.
    path.close()
    return path
}

// 자산 JSON → 씬 모델(SceneDef).
fun parseScene(json: String): SceneDef {
    val root = JSONObject(json)
    val varsO = root.getJSONObject("vars")
    val vars = varsO.keys().asSequence().associateWith { varsO.getString(it).trim() }
    val gradsO = root.getJSONObject("grads")
    val grads = gradsO.keys().asSequence().associateWith { parseGradient(gradsO.getJSONObject(it)) }
    return SceneDef(
        width = root.getDouble("w").toFloat(),
        height = root.getDouble("h").toFloat(),
        vars = vars,
        gradients = grads,
        nodes = root.getJSONArray("nodes").objects().map(::parseNode),
    )
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * A missing or non-numeric key gives 0.
 */
private fun JSONObject.optFloat(k: String) = optDouble(k, 0.0).toFloat()
private fun JSONArray.floats() = FloatArray(length()) { getDouble(it).toFloat() }

private fun parseGradient(o: JSONObject): GradientDef {
    // Only "r" selects radial, and any other kind is linear.
    val radial = o.getString("k") == "r"
    val s = o.getJSONArray("s")
    val stops = (0 until s.length()).map { i ->
        val a = s.getJSONArray(i)
        // Each stop is an array of offset, color and opacity.
        StopDef(a.getDouble(0).toFloat(), a.getString(1), a.getDouble(2).toFloat())
    }
    return if (radial)
        // Radial gradients use centre and radius, so the unused fifth slot is 0.
        GradientDef(true, o.optFloat("cx"), o.optFloat("cy"), o.optFloat("r"), 0f, stops)
    else
        GradientDef(false, o.optFloat("x1"), o.optFloat("y1"), o.optFloat("x2"), o.optFloat("y2"), stops)
}

/**
 * Fill, opacity and delay stay null when absent, unlike optFloat's 0. Stroke exists only with
 * "sc", and fillBox records only whether "fb" is present.
 */
private fun parseNode(o: JSONObject): SceneNode = SceneNode(
    type = o.getString("t")[0],
    x = o.optFloat("x"), y = o.optFloat("y"), w = o.optFloat("w"), h = o.optFloat("h"),
    r = o.optFloat("r"), rx = o.optFloat("rx"),
    d = o.optString("d").ifEmpty { null },
    fill = if (o.has("f")) o.getString("f") else null,
    opacity = if (o.has("o")) o.optFloat("o") else null,
    stroke = if (o.has("sc")) StrokeDef(
        o.getString("sc"), o.optFloat("sw"),
        o.optJSONArray("sd")?.floats(), o.optString("cap") == "round"
    ) else null,
    matrix = o.optJSONArray("tf")?.floats(),
    classes = o.optJSONArray("cl")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
    fillBox = o.has("fb"),
    delay = if (o.has("dl")) o.optFloat("dl") else null,
    cut = o.optJSONArray("cut")?.floats(),
    children = o.optJSONArray("ch")?.objects()?.map(::parseNode) ?: emptyList(),
)
