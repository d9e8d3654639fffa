/*
 * Returns the JSON object that i.a builds from a copy of a().a's key list. When
 * com.ironsource.environment.b.b.a returns non-null for the "md" entry, that result replaces the
 * entry.
 */
package com.ironsource.environment.c

import com.ironsource.environment.i
import org.json.JSONException
import org.json.JSONObject

class b {

    private val tokenKeyList = ArrayList<String>(com.ironsource.environment.c.a().a)

    private val globalDataReader = i()

    @Throws(JSONException::class)
    fun a(): JSONObject {
        val tokenDataJson = i.a(tokenKeyList)


        // replace the "md" entry with its formatted form when one is produced
        val mdsJson = tokenDataJson.optJSONObject("md")
        // optJSONObject yields null when "md" is missing or not an object.
        val siteData = com.ironsource.environment.b.b.a(mdsJson)
        siteData?.let {
            tokenDataJson.put("md", siteData)
        }

        return tokenDataJson
    }
}
