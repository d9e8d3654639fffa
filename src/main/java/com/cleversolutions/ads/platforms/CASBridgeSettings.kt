/*
 * Exposes the CAS SDK's global settings as static properties and methods for JVM callers. Every
 * read and write goes straight to CAS.getSettings(), so no copy is kept here. applySettings parses
 * a JSON string into InitInfo and pushes each field to those same settings, reusing the
 * loadingMode setter for its index check.
 */
package com.cleversolutions.ads.platforms

import android.util.Log
import androidx.annotation.Keep
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import kotlin.jvm.JvmStatic

@Keep
object CASBridgeSettings {

	@get:JvmStatic
	@set:JvmStatic
	var analyticsCollectionEnabled: Boolean
		get() = CAS.getSettings().analyticsCollectionEnabled
		set(value) {
			CAS.getSettings().analyticsCollectionEnabled = value
		}

	/**
	 * Nullable consent and children-tag values read as false while unset, because each getter
	 * compares with true.
	 */
	@get:JvmStatic
	@set:JvmStatic
	var consent: Boolean
		get() = CAS.getSettings().consent == true
		set(value) {
			CAS.getSettings().consent = value
		}

	@JvmStatic
	fun setDoNotSell(doNotSell: Boolean) {
		CAS.getSettings().setDoNotSell(doNotSell)
	}

	@get:JvmStatic
	@set:JvmStatic
	@Deprecated("")
	var contentRating: Int
		get() = 0
		set(value) {}

	@get:JvmStatic
	@set:JvmStatic
	var taggedForChildren: Boolean
		get() = CAS.getSettings().isTaggedForChildren == true
		set(value) {
			CAS.getSettings().isTaggedForChildren = value
		}

	@get:JvmStatic
	@set:JvmStatic
	var mutedAdSounds: Boolean
		get() = CAS.getSettings().mutedAdSounds
		set(value) {
			CAS.getSettings().mutedAdSounds = value
		}

	@get:JvmStatic
	@set:JvmStatic
	var refreshBannerDelay: Int
		get() = CAS.getSettings().bannerRefreshInterval
		set(value) {
			CAS.getSettings().bannerRefreshInterval = value
		}

	@get:JvmStatic
	@set:JvmStatic
	var loadingMode: Int
		get() = CAS.getSettings().loadingMode
		set(value) {
			try {
				// The value is an index into LoadingManagerMode.values(). An out-of-range value
				// such as -1 throws, is caught and logged, and the stored mode stays as it was.
				CAS.getSettings().loadingMode = LoadingManagerMode.values()[value].ordinal
			} catch (t: Throwable) {
				Log.e("CAS", "Catched ", t)
			}
		}

	@get:JvmStatic
	@set:JvmStatic
	var nativeDebug: Boolean
		get() = CAS.getSettings().debugMode
		set(value) {
			CAS.getSettings().debugMode = value
		}

	/**
	 * Defaults apply to any field missing from the JSON; loadingMode is an index into
	 * LoadingManagerMode.values().
	 */
	@Keep
	private class InitInfo(
		var analytics: Boolean = false,
		var debugMode: Boolean = false,
		var loadingMode: Int = LoadingManagerMode.Optimal.ordinal,
		var childrenTagged: Int = 0,
		var ccpa: Int = 0,
		var muted: Boolean = false,
		var bannerRefresh: Int = -1
	)

	@JvmStatic
	fun applySettings(json: String) {
		try {
			val initInfo: InitInfo = Gson().fromJson(json, InitInfo::class.java)
			CAS.getSettings().analyticsCollectionEnabled = initInfo.analytics
			CAS.getSettings().debugMode = initInfo.debugMode
			// Tri-state flag: 0 leaves the setting untouched, 2 sets it true, and any other
			// positive value such as 1 sets it false. ccpa below follows the same rule.
			if (initInfo.childrenTagged > 0)
				CAS.getSettings().isTaggedForChildren = initInfo.childrenTagged == 2
			if (initInfo.ccpa > 0)
				CAS.getSettings().setDoNotSell(initInfo.ccpa == 2)
			CAS.getSettings().mutedAdSounds = initInfo.muted
			// A refresh of zero or below, including the default -1, keeps the current interval.
			if (initInfo.bannerRefresh > 0)
				CAS.getSettings().bannerRefreshInterval = initInfo.bannerRefresh
			// Applied last through the property setter, so a bad index is caught there and does
			// not skip any earlier step.
			loadingMode = initInfo.loadingMode
		} catch (t: Throwable) {
			// Malformed JSON fails in fromJson before any setting changes. A failure after parsing
			// leaves the settings already written in place.
			Log.e("CAS", "Catched ", t)
		}
	}
}
