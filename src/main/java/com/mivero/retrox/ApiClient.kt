package com.mivero.retrox

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * One RetroxApi for the process, built on first use. The server's address is the api_base_url
 * setting (strings.xml).
 */
object ApiClient {

    @Volatile
    private var retroxService: RetroxApi? = null

    fun getRetroxService(context: Context): RetroxApi =
        retroxService ?: synchronized(this) {
            retroxService ?: Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(RetroxApi::class.java)
                .also { retroxService = it }
        }
}
