/*
 * Fixed-capacity circular buffer of shorts. head marks the oldest slot and size counts valid
 * entries. When full, add advances head before writing, and removeFirst moves head forward.
 * Capacity is at least 1, so the modulo arithmetic never divides by zero.
 */
package com.torbevel.app.core.analysis

/**
 * 定容短样本环形缓冲：满则覆盖最旧样本，取快照时按从旧到新的顺序输出。
 */
class ShortRingBuffer(initialCapacity: Int) {
    private var data = ShortArray(initialCapacity.coerceAtLeast(1))
    private var head = 0
    var size = 0
        private set

    fun reset(capacity: Int) {
        data = ShortArray(capacity.coerceAtLeast(1))
        head = 0
        size = 0
    }

    fun add(value: Short) {
        if (size == data.size) {
            head = (head + 1) % data.size        // 满则覆盖最旧
        } else {
            size++
        }
        // Example with capacity 4, full and head at 0: head becomes 1 and the write goes to
        // (1+3)%4=0, the slot that was just freed.
        data[(head + size - 1) % data.size] = value
    }

    /** 从头部丢弃至多 n 个样本。 */
    fun removeFirst(n: Int) {
        val k = n.coerceAtMost(size)
        head = (head + k) % data.size
        size -= k
    }

    fun snapshot(): ShortArray {
        val out = ShortArray(size)
        for (i in 0 until size) out[i] = data[(head + i) % data.size]
        return out
    }
}
