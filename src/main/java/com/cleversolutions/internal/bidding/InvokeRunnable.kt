/*
 * Wraps a Kotlin function so that it can be posted as a Runnable.
 */
package com.cleversolutions.internal.bidding

internal class InvokeRunnable(
    private val action: () -> Unit
) : Runnable {

    override fun run() {
        action.invoke()
    }
}
