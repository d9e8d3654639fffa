/*
 * Checks that the Facebook bid request is built from the provider settings and that its bid's
 * markup is loaded and shown. Every https URL opened in the JVM gets a Bidder, a connection that
 * never reaches a network. It buffers what is written and, once the response is read, keeps the
 * URL and the parsed request. It answers with one bid of markup MARKUP. The test then checks the
 * URL, the impression, app and test fields, the adapter's log line and the shown events.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.adapters.loadAndShow
import com.cleversolutions.adapters.settingsManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.startActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler

/** Facebook's bid host is fixed and out of reach: its https connection is answered here. */
@RunWith(RobolectricTestRunner::class)
class FacebookBiddingTest {
    /**
     * Set by Bidder when the response is read; empty until then.
     */
    private var url = ""
    private var request = JSONObject()

    private inner class Bidder(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream() = body
        override fun getResponseCode() = 200
        // The body is parsed only when the response is read, after the adapter has written the
        // whole request.
        override fun getInputStream(): InputStream {
            this@FacebookBiddingTest.url = url.toString()
            request = JSONObject(body.toString())
            val id = request.getString("id")
            // The bid's impid copies the request id, not an impression id.
            return """{"seatbid":[{"bid":[{"impid":"$id","price":2.5,"adm":"MARKUP"}]}]}""".byteInputStream()
        }
    }

    @Test
    fun bidRequestIsBuiltAndItsMarkupIsLoadedAndShown() {
        // The stream handler factory can be set only once per JVM; a second call throws an Error.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol == "https") object : URLStreamHandler() {
                override fun openConnection(u: URL) = Bidder(u)
            } else null
        }
        val settings = JSONObject().put("appId", "fbapp").put("inter_rtb", "inter_rtb")
        val provider = JSONObject().put("net", "Facebook").put("settings", settings.toString())
        val activity = startActivity()
        val manager = settingsManager(activity, JSONObject().put("providers", JSONArray().put(provider))
            .put("interstitial", JSONArray().put(0)).toString())

        val events = manager.loadAndShow(activity, AdType.Interstitial)
        // The URL path carries the appId from the settings.
        assertEquals("https://an.facebook.com/fbapp/placementbid.ortb", url)
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("inter_rtb", imp.getString("tagid"))
        assertEquals(0.0, imp.getDouble("bidfloor"), 0.0)
        assertEquals("fbapp", request.getJSONObject("app").getJSONObject("publisher").getString("id"))
        assertEquals(0, request.getInt("test"))
        assertTrue(ShadowLog.getLogsForTag("AudienceNetwork").any { it.msg == "Load inter_rtb with bid MARKUP" })
        assertEquals(listOf("shown Facebook", "complete", "closed"), events)
    }
}
