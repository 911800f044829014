package com.jalnotor.widget.values.widget.api

/**
 * Retrofit rejects a base URL whose path doesn't end in "/".
 */
const val BASE_URL: String = "https://service.flightwidget.example/"
