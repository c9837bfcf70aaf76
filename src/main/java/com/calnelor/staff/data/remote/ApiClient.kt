package com.calnelor.staff.data.remote

import com.calnelor.staff.data.TokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The back end's address; the system property staff.api.baseUrl overrides it. */
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8000/"

    /** Every request asks for JSON and carries the token the store holds when it is sent. */
    fun create(tokenStore: TokenStore): StaffApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().header("Accept", "application/json")
                tokenStore.currentToken()?.takeIf { it.isNotBlank() }?.let {
                    request.header("Authorization", "Bearer $it")
                }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("staff.api.baseUrl") ?: DEFAULT_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(StaffApiService::class.java)
    }
}
