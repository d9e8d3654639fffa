/*
 * Singleton that sets r, q and s, calls a() once at init, and makes every override do nothing or
 * return a constant.
 */
package com.ironsource.mediationsdk.a

object g : b() {

    init {
        r = "outcome"
        q = 0
        s = "PXL"

        a()
    }

    override fun a(list: ArrayList<c>?) {}

    override fun b() {}

    override fun d(ev: c?) = true

    override fun d(value: Int) = ""

    override fun c(ev: c?) = false

    override fun f(ev: c?) = false

    override fun g(ev: c?) = false

    override fun e(ev: c?) = 1
}
