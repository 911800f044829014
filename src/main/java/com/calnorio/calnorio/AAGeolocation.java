/*
 * Logs the given name under the tag "Echo" and returns it unchanged.
 */
package com.calnorio.calnorio;

import android.util.Log;

public class AAGeolocation {

    public String getCurrentLocation(String geolocationName) {
        Log.i("Echo", geolocationName);
        return geolocationName;
    }
}
