/*
 * Sets up an activity through the base class only, then writes an error-level log entry on each
 * creation.
 */
package com.calnorio.weather;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class MinimalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MinimalActivity", "\ud83d\udfe2 MinimalActivity created");
    }
}
