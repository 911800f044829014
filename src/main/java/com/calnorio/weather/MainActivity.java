package com.calnorio.weather;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity. BridgeActivity loads the plugins listed in assets/capacitor.plugins.json.
 */
public class MainActivity extends BridgeActivity {}
