/*
 * Collects device, network, screen, app and privacy data for OpenRTB-style bidding, picks the
 * first bid of a response that matches an auction, fills win/loss URL macros and sends win/loss
 * notifications. State lives in this singleton and is shared by all callers: privacy drives the
 * three consent flags, a one-minute cache holds connection info, and the screen sides and app
 * fields are filled by applySettings. The first applySettings call also does one-time setup: user
 * agent, display metrics, advertising id and IP lookup. Until then, getScreenSize returns zeros
 * and the user agent stays empty.
 */
package com.cleversolutions.internal.bidding

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import androidx.annotation.BinderThread
import androidx.annotation.RequiresPermission
import androidx.annotation.WorkerThread
import androidx.core.app.ActivityCompat
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.ErrorLogger
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.mediation.MediationAdapterRegistry
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Collections
import java.util.Locale

internal object NetworkHelper {

    /**
     * Replaced on every applySettings. When null, all three flags below are 1. A named value sets
     * only its own flag, so "gdpr" gives gdprFlag 1 and the other two 0.
     */
    private var privacy: String? = null

    val ccpaFlag: Int
        get() = if (privacy == null || privacy == "ccpa") 1 else 0

    val coppaFlag: Int
        get() = if (privacy == null || privacy == "coppa") 1 else 0

    val gdprFlag: Int
        get() = if (privacy == null || privacy == "gdpr") 1 else 0

    /**
     * Type 1, 2 and 4 read adTypeECPM slots 0, 1 and 2, and any other type returns 1.0 once an
     * adapter is found. If the slot is not positive, or no adapter is registered, the lookup
     * repeats for "AdMob". For "AdMob" itself it ends at 1.0, so it recurses at most once. For
     * example, type 2 with slot 1 equal to 0 asks AdMob for its slot 1.
     */
    @WorkerThread
    fun getEcpm(net: String, type: Int): Double {
        MediationAdapterRegistry.getAdapter(net)?.run {
            when (type) {
                1 -> {
                    val value = adTypeECPM[0]
                    if (value > 0f) return value.toDouble()
                }
                2 -> {
                    val value = adTypeECPM[1]
                    if (value > 0f) return value.toDouble()
                }
                4 -> {
                    val value = adTypeECPM[2]
                    if (value > 0f) return value.toDouble()
                }
                else -> return 1.0
            }
        }
        return if (net == "AdMob") 1.0 else getEcpm("AdMob", type)
    }

    // Geolocation

    fun getLocationData() = JSONObject().apply {
        // With no location set, the result is an empty JSONObject.
        val location = CAS.targetingOptions.location
        if (location != null) {
            put("lat", location.latitude)
            put("lon", location.longitude)
            put("accuracy", location.accuracy)
            put("type", 1)
        }
    }

    /**
     * The year of birth is the current calendar year minus the age, with an age of 0 or less
     * omitted. Gender 1 maps to "M" and 2 to "F", and any other value adds no key.
     */
    fun getTargetingJson() = JSONObject().apply {
        val targeting = CAS.targetingOptions
        if (targeting.age > 0) {
            put("yob", Calendar.getInstance()[Calendar.YEAR] - targeting.age)
        }

        if (targeting.gender == 1)
            put("gender", "M")
        else if (targeting.gender == 2)
            put("gender", "F")
    }

    /**
     * A query fragment such as "&connected=wifi&network=4G", reused for 60 seconds after
     * networkCheckTime.
     */
    private var connectionInfo = ""
    private var networkCheckTime = 0L

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    fun getConnectionInfo(context: Context): String {
        // The cache only returns a non-empty string that is less than 60000 ms old.
        if (connectionInfo.isNotEmpty() && networkCheckTime > System.currentTimeMillis() - 60000) {
            return connectionInfo
        }
        // The time is stamped before the lookup, so a "&connected=problem" result is also cached
        // for a full minute.
        networkCheckTime = System.currentTimeMillis()
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The non-null assertion throws when there is no active network, and the catch turns
            // that into "&connected=problem".
            val networkInfo = connManager.activeNetworkInfo!!
            connectionInfo = "&connected=" + if (networkInfo.type == ConnectivityManager.TYPE_WIFI) "wifi" else "gsm"
            // The cellular generation is appended even when the connection is wifi.
            connectionInfo += when (manager.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GPRS -> "&network=2G"
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS -> "&network=3G"
                TelephonyManager.NETWORK_TYPE_LTE -> "&network=4G"
                else -> "&network=unknown"
            }
        } catch (e: Exception) {
            connectionInfo = "&connected=problem"
        }
        return connectionInfo
    }

    /**
     * The order of checks decides the class. Wifi wins over any cellular generation, and "gsm"
     * counts only when no generation matched, so "&connected=gsm&network=unknown" gives 3.
     * "&connected=problem" matches nothing and gives 0.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkClass(context: Context): Int {
        return try {
            val conn = getConnectionInfo(context)
            when {
                conn.contains("wifi") -> 2
                conn.contains("2G") -> 4
                conn.contains("3G") -> 5
                conn.contains("4G") -> 6
                conn.contains("gsm") -> 3
                else -> 0
            }
        } catch (e: Exception) {
            ErrorLogger.e("Get network class", e)
            0
        }
    }

    /**
     * The operator name is read only on GSM phones and is URL-encoded as UTF-8 so it can go into a
     * query string. Other phone types and failures return "".
     */
    fun getCarrierName(context: Context): String {
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // TelephonyManager.PHONE_TYPE_GSM
            if (manager.phoneType == TelephonyManager.PHONE_TYPE_GSM)
                return URLEncoder.encode(manager.networkOperatorName, "UTF-8")
        } catch (e: Exception) {
            ErrorLogger.e("Get network operator name", e)
        }

        return ""
    }

    // Screen metrics

    private var longSide = 0
    /**
     * Filled by initDisplayMetrics so that longSide is never less than shortSide.
     */
    private var shortSide = 0

    /**
     * Portrait returns (short, long). Any other orientation, or a failure reading it, returns
     * (long, short).
     */
    fun getScreenSize(context: Context): Point {
        try {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Point(shortSide, longSide)
            }
        } catch (e: Throwable) {
            ErrorLogger.e("Get screen orientation", e)
        }

        return Point(longSide, shortSide)
    }

    /**
     * Starts at 1, becomes 4 once metrics are read, and 5 for XLARGE layouts with one of the
     * listed densities. Any failure reading the metrics resets it to 1.
     */
    var screenType = 1
        private set

    /**
     * Sides are stored without orientation. For example, 1080x2340 and 2340x1080 both give long
     * 2340 and short 1080, and getScreenSize reorders them later.
     */
    private fun initDisplayMetrics(context: Context) {
        try {
            val metrics = context.resources.displayMetrics
            when {
                metrics.widthPixels < metrics.heightPixels -> {
                    longSide = metrics.heightPixels
                    shortSide = metrics.widthPixels
                }
                else -> {
                    longSide = metrics.widthPixels
                    shortSide = metrics.heightPixels
                }
            }

            try {
                // Set before reading the configuration, so a failure in this inner block leaves 4
                // rather than 1.
                screenType = 4
                val screenLayout = context.resources.configuration.screenLayout

                if (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    when (metrics.densityDpi) {
                        DisplayMetrics.DENSITY_DEFAULT,
                        DisplayMetrics.DENSITY_HIGH,
                        DisplayMetrics.DENSITY_MEDIUM,
                        DisplayMetrics.DENSITY_TV,
                        DisplayMetrics.DENSITY_XHIGH -> {
                            screenType = 5
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.e("Get Screen config metrics", e)
            }
        } catch (e: Throwable) {
            screenType = 1
            shortSide = 0
            longSide = 0
            ErrorLogger.e("Get Display metrics", e)
        }
    }

    /**
     * Returns "" when no adapter is registered or the version call throws.
     */
    fun getAdapterVersion(net: String) = try {
        MediationAdapterRegistry.getAdapter(net)?.versionAndVerify ?: ""
    } catch (e: Throwable) {
        ""
    }

    @BinderThread
    fun readErrorStream(conn: HttpURLConnection) = try {
        // errorStream is null when the server sent no error body, and that case also yields "".
        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    } catch (e: Exception) {
        ErrorLogger.e("Read Request error", e)
        ""
    }

    /**
     * Walks every seat and every bid and returns the first bid whose impid equals auctionId. The
     * seat id comes from the seat, while bidid and currency come from the top level, with currency
     * defaulting to "USD". A missing seatbid or bid array throws, which is logged, and that case
     * returns null just as no match does.
     */
    fun parseBidResponse(obj: JSONObject, auctionId: String): BidResponse? {
        try {
            val seatbid = obj.getJSONArray("seatbid")
            var seat: JSONObject
            var bid: JSONObject
            var bids: JSONArray
            for (seatIndex in 0 until seatbid.length()) {
                seat = seatbid.getJSONObject(seatIndex)
                bids = seat.getJSONArray("bid")
                for (bidIndex in 0 until bids.length()) {
                    bid = bids.getJSONObject(bidIndex)
                    if (bid.optString("impid") == auctionId) {
                        return BidResponse(bid, seat.optString("seat"), obj.optString("bidid"), obj.optString("cur", "USD"))
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.e("Create bid response", e)
        }

        return null
    }

    /**
     * Both AUCTION_ID and AUCTION_IMP_ID receive the bid's impid. Prices use English symbols with
     * up to seven decimals and no trailing zeros, so 2.0 gives "2". MBR is the clearing price over
     * the bid price, so clearing 1.5 against 2.0 gives "0.75". A bid price under 0.00001 is
     * treated as 1.0 to avoid dividing by zero.
     */
    fun replaceMacros(url: String, clearingPrice: Double, lossReason: Int, response: BidResponse) = url
        .replace("\${AUCTION_ID}", response.obj.optString("impid"))
        .replace("\${AUCTION_IMP_ID}", response.obj.optString("impid"))
        .replace("\${AUCTION_BID_ID}", response.bidId)
        .replace("\${AUCTION_SEAT_ID}", response.seatId)
        .replace("\${AUCTION_AD_ID}", response.obj.optString("adid"))
        .replace("\${AUCTION_CURRENCY}", response.currency)
        .replace("\${AUCTION_PRICE}", DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(clearingPrice))
        .replace("\${AUCTION_MBR}", DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(clearingPrice / if (response.price < 0.00001) 1.0 else response.price))
        .replace("\${AUCTION_LOSS}", String.format(Locale.ENGLISH, "%d", lossReason))

    /**
     * Each character is drawn with SecureRandom from the 36 symbols a-z and 0-9. A length of 0
     * returns "".
     */
    fun generateRandomString(length: Int): String {
        val alphabetElements = ('a'..'z') + ('0'..'9')
        val random = SecureRandom()
        val bytes = ByteArray(length)
        random.nextBytes(bytes)

        return StringBuilder(length + 1).apply {
            repeat(length) {
                append(alphabetElements[random.nextInt(alphabetElements.size)])
            }
        }.toString()
    }

    /**
     * Opens a plain request with 10-second timeouts. Both 204 and an empty 200 body pass an empty
     * JSONObject to the listener. A 200 body that is not JSON throws, and the catch reports it
     * through onBidError with the exception text.
     */
    @BinderThread
    fun sendWinLossRequest(url: String, listener: BiddingResponseListener?, net: String) {
        var conn: HttpURLConnection? = null
        try {
            val startTime = System.currentTimeMillis()
            if (isDebugMode) ErrorLogger.d("$net WinLoss call: $url")

            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000 // timeout to 10 sec
            conn.readTimeout = 10000
            conn.setRequestProperty("Accept-Charset", "UTF-8")
            conn.setRequestProperty("Content-Language", "tr-TR")

            when (conn.responseCode) {
                204 -> {
                    if (isDebugMode) ErrorLogger.d("biddingWinLossRequest no content response : 204")
                    listener?.onBidResponse(JSONObject())
                }
                HttpURLConnection.HTTP_OK -> {
                    val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    if (isDebugMode) ErrorLogger.d("$net WinLoss response: $response")
                    listener?.onBidResponse(if (response.isEmpty()) JSONObject() else JSONObject(response))
                }
                else -> {
                    // The message carries the elapsed milliseconds, the status code and the URL.
                    // The error body is parsed as JSON only when it is non-empty.
                    val errMessage = "${System.currentTimeMillis() - startTime} ms Error:${conn.responseCode} ${conn.url}"
                    val response = readErrorStream(conn)
                    if (response.isEmpty()) {
                        listener?.onBidError(BiddingError(conn.responseCode, errMessage, null))
                    } else {
                        listener?.onBidError(BiddingError(conn.responseCode, errMessage, JSONObject(response)))
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.e("WinLose request", e)
            listener?.onBidError(BiddingError(e.toString()))
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            conn?.disconnect()
        }
    }

    // AppData

    var userIP = ""

    /**
     * Set once, on the first applySettings call.
     */
    var userAgent = ""
        private set

    /**
     * Filled only by loadLocalIp, without any scope suffix and in upper case.
     */
    var ipv6Address = ""
        private set

    var appName = ""
        private set

    var appVersion = ""
        private set

    var appCategories = ""
        private set

    var blockedAdCategories = ""
        private set

    /**
     * Read once, when the object is first used. A failure leaves "" and is logged.
     */
    val brand: String = try {
        Build.BRAND
    } catch (e: Exception) {
        ErrorLogger.e("Get device Brand", e); ""
    }

    val model: String = try {
        Build.MODEL
    } catch (e: Exception) {
        ErrorLogger.e("Get device Model", e); ""
    }

    var advertisingId = ""
        private set

    val osVersion: String = try {
        Build.VERSION.RELEASE
    } catch (e: Exception) {
        ErrorLogger.e("Get OS Version", e); ""
    }

    /**
     * Guards the one-time part of applySettings. Later calls only refresh the remote-driven fields
     * and appVersion.
     */
    private var initialized = false

    /**
     * userIP and appName change only when the remote value is non-null. Categories and privacy are
     * always replaced, so a null remote privacy sets all three flags back to 1.
     */
    fun applySettings(context: Context, remoteData: AdsSettingsData) {
        remoteData.userIP?.let { userIP = it }
        remoteData.appName?.let { appName = it }
        appCategories = buildCategoriesJson(remoteData.appCategories, "cat")
        blockedAdCategories = buildCategoriesJson(remoteData.blockedAdCategories, "bcat")
        privacy = remoteData.privacy

        appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ErrorLogger.e("Get app version", e); ""
        }

        if (initialized) return
        initialized = true

        userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            ErrorLogger.e("Get user agent", e); ""
        }

        // Screen sizes stay zero until this first call completes.
        initDisplayMetrics(context)

        // Advertising Id to collect Test devices
        loadAdvertisingId(context)

        // The local interface scan runs first, and the public lookup on a new thread starts only
        // if no address was found.
        if (userIP.isEmpty()) {
            loadLocalIp()
        }

        if (userIP.isEmpty()) {
            try {
                Thread(IpFetchTask).start()
            } catch (e: Throwable) {
                ErrorLogger.e("Call public API to find global IP", e)
            }
        }
    }

    /**
     * Entries are trimmed but not filtered, so "a,,b" keeps an empty string between "a" and "b".
     * JSONArray escapes each entry.
     */
    private fun buildCategoriesJson(categories: String?, groupKey: String): String {
        if (categories != null && categories.isNotEmpty()) {
            // The returned fragment ends with a comma, for example "\"cat\":[\"a\",\"b\"]," from
            // "a, b", and is empty when there are no categories.
            val cats = categories.split(',').map { it.trim() }
            return "\"$groupKey\":${JSONArray(cats)},"
        }
        return ""
    }

    /**
     * A cached "advID" preference skips the lookup. Class.forName throws when the identifier
     * library is not on the classpath, and the Throwable catch logs it. The id stays empty, and
     * nothing is stored, when limit-ad-tracking is on.
     */
    private fun loadAdvertisingId(context: Context) {
        try {
            advertisingId = PrefsStore.getString("advID")
            if (advertisingId.isEmpty()) {
                // Load class to check if connected gradle dependency
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")

                // getAdvertisingIdInfo blocks and throws if called on the main thread. That
                // exception is logged here and leaves the id empty.
                val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (idInfo != null && !idInfo.isLimitAdTrackingEnabled) {
                    advertisingId = idInfo.id
                    PrefsStore.preferences().edit().putString("advID", idInfo.id).apply()
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.e("Google Play services is not available in this device. CAS custom id should be used to become a tester instead of Google Advertising Id.", e)
        }
    }

    /**
     * Takes non-loopback addresses. IPv4 addresses that do not start with "192.168." become
     * userIP, and later ones overwrite earlier ones. For IPv6, the scope after '%' is dropped, so
     * "fe80::1%wlan0" becomes "FE80::1".
     */
    private fun loadLocalIp() {
        try {
            var ip: String
            Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { intf ->
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (!addr.isLoopbackAddress) {
                        ip = addr.hostAddress
                        if (ip.indexOf(':') < 0) {
                            if (!ip.startsWith("192.168.")) {
                                userIP = ip
                            }
                        } else {
                            ip = ip.indexOf('%').let { i -> if (i >= 0) ip.substring(0, i) else ip }
                            ipv6Address = ip.uppercase(Locale.ENGLISH)
                        }
                        // Only stops scanning the current interface's addresses, so a later
                        // interface can still overwrite both values.
                        if (userIP.isNotEmpty() && ipv6Address.isNotEmpty()) break
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.e("Get IP Address", e)
        }
    }

    /**
     * Always false, so every debug log guarded by it is skipped.
     */
    val isDebugMode: Boolean
        get() = false

    /**
     * Returns 1 when the permission is granted, and 0 when it is denied or the check throws.
     */
    fun checkExternalStoragePermission(context: Context) = try {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 1 else 0
    } catch (e: Throwable) {
        ErrorLogger.e("Check External storage permission", e); 0
    }
}
