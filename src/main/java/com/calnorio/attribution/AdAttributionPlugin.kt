/*
 * Exposes a Capacitor plugin method that connects to the Play install referrer service and
 * resolves the JavaScript call from the service's callbacks. A successful read returns the
 * referrer string plus click and install-begin timestamps in seconds. Each failure path in this
 * code resolves with an empty referrer instead of rejecting the call.
 */
package com.calnorio.attribution

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AdAttribution")
class AdAttributionPlugin : Plugin() {

    @PluginMethod
    fun getAttributionToken(call: PluginCall) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()

        // The connection is asynchronous, so the call is resolved later inside this listener
        // rather than when this method returns.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val result = JSObject()
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response = referrerClient.installReferrer
                            result.put("referrer", response.installReferrer)
                            result.put("clickTimestamp", response.referrerClickTimestampSeconds)
                            result.put("installBeginTimestamp", response.installBeginTimestampSeconds)
                        } catch (e: Exception) {
                            // If reading the details throws, the result carries only an empty
                            // referrer and no timestamps.
                            result.put("referrer", "")
                        }
                    }
                    else -> {
                        result.put("referrer", "")
                    }
                }
                // The connection is closed before the result is sent.
                referrerClient.endConnection()
                call.resolve(result)
            }

            // Resolves with an empty referrer, so the JavaScript side still gets a result if the
            // service drops.
            override fun onInstallReferrerServiceDisconnected() {
                val result = JSObject()
                result.put("referrer", "")
                call.resolve(result)
            }
        })
    }
}
