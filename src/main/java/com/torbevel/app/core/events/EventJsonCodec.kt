/*
 * Maps NoiseEvent values to and from JSON text using the org.json types. serialize builds an array
 * by calling toJson on each event and pretty-prints it with a two-space indent. parse reads each
 * element back through fromJson and returns the list sorted by start time, so the input order is
 * not kept. toJson and fromJson share the same key constants, which lets a serialized list parse
 * back.
 */
package com.torbevel.app.core.events

import com.torbevel.app.core.model.NoiseEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * [NoiseEvent] 的 JSON 序列化/反序列化。
 *
 * 用 [JSONObject] / [JSONArray] 实现，不依赖额外的 Gson/Moshi 库。
 */
object EventJsonCodec {

    private const val KEY_ID = "id"
    private const val KEY_SEGMENT_ID = "segmentId"
    private const val KEY_START = "startTimeEpochMs"
    private const val KEY_END = "endTimeEpochMs"
    private const val KEY_PEAK = "peakDb"
    private const val KEY_AVG = "avgDb"
    private const val KEY_RAW_CLIP = "rawClipPath"
    private const val KEY_MARKED_CLIP = "markedClipPath"
    private const val KEY_THUMB = "thumbnailPath"
    private const val KEY_RAW_SHA = "rawSha256"
    private const val KEY_MARKED_SHA = "markedSha256"
    private const val KEY_NOTE = "note"
    private const val KEY_TAG = "tag"
    private const val KEY_CREATED_AT = "createdAtMs"
    private const val KEY_PENDING = "pending"

    fun serialize(events: List<NoiseEvent>): String {
        val arr = JSONArray()
        events.forEach { arr.put(toJson(it)) }
        return arr.toString(2)
    }

    fun parse(json: String): List<NoiseEvent> {
        val arr = JSONArray(json)
        // JSONArray's constructor throws on malformed text, and getJSONObject throws if an element
        // is not an object; either one aborts the whole parse.
        return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
            .sortedBy { it.startTimeEpochMs }
    }

    fun toJson(e: NoiseEvent): JSONObject = JSONObject().apply {
        put(KEY_ID, e.id)
        put(KEY_SEGMENT_ID, e.segmentId)
        put(KEY_START, e.startTimeEpochMs)
        put(KEY_END, e.endTimeEpochMs)
        put(KEY_PEAK, e.peakDb)
        put(KEY_AVG, e.avgDb)
        put(KEY_RAW_CLIP, e.rawClipPath)
        put(KEY_MARKED_CLIP, e.markedClipPath)
        // A null thumbnail is stored as an empty string, which fromJson turns back into null, so a
        // genuinely empty path also reads back as null.
        put(KEY_THUMB, e.thumbnailPath ?: "")
        put(KEY_RAW_SHA, e.rawSha256)
        put(KEY_MARKED_SHA, e.markedSha256)
        put(KEY_NOTE, e.note)
        put(KEY_TAG, e.tag)
        put(KEY_CREATED_AT, e.createdAtMs)
        put(KEY_PENDING, e.pending)
    }

    /**
     * Required fields use get calls, which throw when the key is missing. Note, tag, thumbnail and
     * pending use opt calls with defaults, so records that lack only those keys still parse.
     */
    fun fromJson(o: JSONObject): NoiseEvent = NoiseEvent(
        id = o.getString(KEY_ID),
        segmentId = o.getString(KEY_SEGMENT_ID),
        startTimeEpochMs = o.getLong(KEY_START),
        endTimeEpochMs = o.getLong(KEY_END),
        peakDb = o.getDouble(KEY_PEAK),
        avgDb = o.getDouble(KEY_AVG),
        rawClipPath = o.getString(KEY_RAW_CLIP),
        markedClipPath = o.getString(KEY_MARKED_CLIP),
        thumbnailPath = o.optString(KEY_THUMB).ifEmpty { null },
        rawSha256 = o.getString(KEY_RAW_SHA),
        markedSha256 = o.getString(KEY_MARKED_SHA),
        note = o.optString(KEY_NOTE),
        tag = o.optString(KEY_TAG),
        createdAtMs = o.getLong(KEY_CREATED_AT),
        pending = o.optBoolean(KEY_PENDING, false),
    )
}
