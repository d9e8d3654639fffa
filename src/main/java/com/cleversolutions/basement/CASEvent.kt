package com.cleversolutions.basement

import android.util.Log

/**
 * Listener list that may change while it is walked: each node keeps its next node.
 */
class CASEvent<T> {

    class Node<T>(val value: T) {
        var next: Node<T>? = null
    }

    var root: Node<T>? = null
        private set

    private val nodes get() = generateSequence(root) { it.next }

    @Synchronized
    fun add(listener: T) {
        // A listener added twice is kept once; the match is by ==, not identity.
        if (nodes.any { it.value == listener }) return
        val tail = nodes.lastOrNull()
        if (tail == null) root = Node(listener) else tail.next = Node(listener)
    }

    @Synchronized
    fun remove(listener: T) {
        // The removed node keeps its own next, so an invoke standing on it still reaches the rest
        // of the list.
        if (root?.value == listener) root = root?.next
        else nodes.firstOrNull { it.next?.value == listener }?.let { it.next = it.next?.next }
    }

    /**
     * Calls each listener; one that throws is logged and the rest are still called.
     */
    fun invoke(action: T.() -> Unit) {
        var node = root
        while (node != null) {
            // next is read before the call, so a listener may remove itself without ending the
            // walk.
            val next = node.next
            try {
                node.value.action()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }
}
