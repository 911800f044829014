package com.jalnotor.widget.values.widget.api

/**
 * Retrofit rejects a base URL whose path doesn't end in "/". The system property "weather.baseUrl"
 * overrides the default.
 */
val BASE_URL: String = System.getProperty("weather.baseUrl", "https://service.flightwidget.example/")
