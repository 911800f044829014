/*
 * Each method logs its argument at info level under the tag "Echo" and returns that same string
 * unchanged.
 */
package com.jalnotor.widget.values;

import android.util.Log;

public class WidgetValues {

    public String setValue(String val) {
        Log.i("Echo", val);
        return val;
    }

    public String getValue(String val) {
        Log.i("Echo", val);
        return val;
    }

    public String reloadWidgets(String mInfo) {
        Log.i("Echo", mInfo);
        return mInfo;
    }

}
