/*
 * Declares the single POST call. The @Url argument replaces the base URL for that request, and the
 * reply is decoded into ApiResponse.
 */
package com.jalnotor.widget.values.widget.api

import com.jalnotor.widget.values.widget.api.models.ApiResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiSessionInterface {

    @POST
    suspend fun fetchWeather(
        @Url fullUrl: String,
        @Body body: RequestBody
    ): ApiResponse
}
