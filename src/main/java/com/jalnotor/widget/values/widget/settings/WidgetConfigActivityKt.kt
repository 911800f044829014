package com.jalnotor.widget.values.widget.settings

import android.app.ActivityManager
import android.content.Context

/**
 * Either condition alone marks the phone weak; without an ActivityManager it returns false.
 */
fun isWeakPhone(context: Context): Boolean {
    val cores = Runtime.getRuntime().availableProcessors()
    val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false

    val memoryInfo = ActivityManager.MemoryInfo()
    manager.getMemoryInfo(memoryInfo)

    // Integer division truncates, so 5.9 GB counts as 5.
    val totalMemoryGb = memoryInfo.totalMem / (1024 * 1024 * 1024)

    return cores < 8 || totalMemoryGb <= 4
}
