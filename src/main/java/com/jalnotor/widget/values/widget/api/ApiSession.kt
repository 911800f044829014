/*
 * Builds one shared Retrofit setup for the weather service. A JSON parser that ignores unknown
 * keys feeds a converter, and an OkHttp client with fixed timeouts and basic request logging
 * carries every call. The service interface is created from this setup the first time it is read.
 */
package com.jalnotor.widget.values.widget.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit rejects a base URL whose path doesn't end in "/". The system property "weather.baseUrl"
 * overrides the default.
 */
val BASE_URL: String = System.getProperty("weather.baseUrl", "https://service.flightwidget.example/")

object ApiSession {

    private val json =  Json { ignoreUnknownKeys = true }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {  level = HttpLoggingInterceptor.Level.BASIC }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    // Retrofit tries converters in the order they are added, so the scalars converter gets first
    // claim on String and primitive types before the JSON converter is asked.
    private val retrofit : Retrofit = Retrofit.Builder()
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .baseUrl(BASE_URL)
        .client(client)
        .build()

    // Kotlin's default lazy is synchronized, so the proxy is created once even if several threads
    // read it first.
    val retrofitService: ApiSessionInterface by lazy {
        retrofit.create(ApiSessionInterface::class.java)
    }
}
