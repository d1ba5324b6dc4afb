/*
 * Retrofit endpoints relative to the base URL, each a POST with a request body. They return the
 * raw Response, so callers check status codes and nullable bodies themselves.
 */
package com.mivero.retrox

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RetroxApi {

    @POST("auth.php")
    suspend fun authenticate(@Body body: AuthRequest): Response<AuthResponse>

    @POST("channels.php")
    suspend fun getChannels(@Body body: TokenRequest): Response<ChannelsResponse>

    @POST("devices.php")
    suspend fun getDevices(@Body body: TokenRequest): Response<DevicesResponse>

    @POST("epg.php")
    suspend fun getEpg(@Body body: EpgRequest): Response<EpgResponse>

    @POST("logout.php")
    suspend fun logout(@Body body: LogoutRequest): Response<LogoutResponse>

}
