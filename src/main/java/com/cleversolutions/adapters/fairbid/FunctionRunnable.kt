/*
 * Wraps a Kotlin lambda as a Runnable, discarding whatever it returns.
 */
package com.cleversolutions.adapters.fairbid

internal class FunctionRunnable(private val function: () -> Any) : Runnable {
    override fun run() {
        function()
    }
}
