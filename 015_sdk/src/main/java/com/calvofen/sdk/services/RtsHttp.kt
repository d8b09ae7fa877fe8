/*
 * Builds the RTS HTTP stack in three chained steps: an OkHttp client, a Retrofit instance on it,
 * and the IRtsAuth endpoint from that. Each step reads the field the previous one set and returns
 * early with a log line when its input is missing. The chain reruns whenever the environment
 * holder fires the callback registered at construction. subscribe uses the endpoint to trade a
 * subscriber token for a JWT-bearing websocket URL and ICE servers, rejecting on any incomplete or
 * mismatching reply.
 */
package com.calvofen.sdk.services

import com.calvofen.promise.Promise
import com.calvofen.promise.solve.PromiseSolver
import com.calvofen.promise.solve.ThenVoid
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory
import com.calvofen.sdk.authent.user_agent.UserAgentInterceptor
import com.calvofen.sdk.exceptions.RtsSubscribeException
import com.calvofen.sdk.logger.CalvofenLogger
import com.calvofen.sdk.models.RtsSubscribeBody
import com.calvofen.sdk.models.RtsSubscribeResponse
import com.calvofen.sdk.models.RtsSubscribeResponseData
import com.calvofen.sdk.models.RtsSubscribeResult
import com.calvofen.sdk.models.v2.ServerErrorOrigin
import com.calvofen.sdk.network.endpoints.IRtsAuth
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder
import com.calvofen.sdk.utils.HttpHelper
import com.calvofen.sdk.utils.converter.ConverterFactoryInjector
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class RtsHttp(
    private val environmentHolder: AbstractCalvofenEnvironmentHolder
) : AuthentExceptionListener {

    var okHttpClient: OkHttpClient? = null
        private set

    /**
     * Durations are in seconds, since every use pairs them with TimeUnit.SECONDS;
     * MAX_IDLE_CONNECTIONS is a count of pooled idle connections.
     */
    object Constants {
        const val PING_INTERVAL = 30L
        const val READ_WRITE_TIMEOUT = 15L
        const val KEEP_ALIVE_DURATION = 45L
        const val MAX_IDLE_CONNECTIONS = 5
    }

    private val converterFactoryInjector: ConverterFactoryInjector = ConverterFactoryInjector()
    private val logger = CalvofenLogger(
        javaClass.simpleName
    )
    private var retrofitClient: Retrofit? = null
    private var debug: Boolean = false
    private var cookieJar: CalvofenCookieJar? = null
    /**
     * Set only by initService; subscribe dereferences it with !! after checking isInitialized,
     * which does not test it.
     */
    private var rtsAuth: IRtsAuth? = null

    init {
        // Registering in the constructor means every later callback from the holder rebuilds the
        // client, the Retrofit instance and the service via onRegion.
        environmentHolder.register { _ -> onRegion() }
    }

    private fun onRegion() {
        logger.d("onRegion: check that no user are currently logged in!")
        init()
    }

    private val builtServerUrl: String?
        private get() = environmentHolder.rtsServerUrl

    /**
     * Order matters: initRetrofit needs okHttpClient and initService needs retrofitClient. When
     * the URL is null, the early returns leave fields from any earlier run in place.
     */
    fun init() {
        initClient()
        initRetrofit()
        initService()
    }

    private fun initClient() {
        val url = builtServerUrl
        if (null == url) {
            logger.d("initClient: unexpected null url in initClient")
            return
        }

        // A new jar bound to the current URL is made on each run, before createClient, which then
        // reuses it.
        cookieJar = CalvofenCookieJar(url)
        okHttpClient = createClient()
    }

    private fun createClient(): OkHttpClient {
        val url = builtServerUrl
        // Only reached if createClient runs without a jar, since initClient always sets one first;
        // a null URL here throws on the !!.
        if (null == cookieJar) {
            cookieJar = CalvofenCookieJar(url!!)
        }
        val builder = OkHttpClient.Builder()
            .cookieJar(cookieJar!!)

        logger.d("configureOkHttpClientBuilder: interceptors ?")
        val interceptors = InterceptorInjectionFactory.instance.interceptors()
        logger.d("configureOkHttpClientBuilder: interceptors := " + interceptors.size)
        // These are added before the UserAgentInterceptor below, so OkHttp calls them earlier in
        // the network chain.
        for (interceptor in interceptors) {
            builder.addNetworkInterceptor(interceptor)
        }

        // Keeps up to five idle connections for 45 s, pings HTTP/2 and web socket connections
        // every 30 s, and uses 15 s read and write timeouts.
        builder.connectionPool(
            ConnectionPool(
                Constants.MAX_IDLE_CONNECTIONS,
                Constants.KEEP_ALIVE_DURATION,
                TimeUnit.SECONDS
            )
        )
            .retryOnConnectionFailure(true)
            .pingInterval(
                Constants.PING_INTERVAL,
                TimeUnit.SECONDS
            )
            .readTimeout(
                Constants.READ_WRITE_TIMEOUT,
                TimeUnit.SECONDS
            )
            .writeTimeout(
                Constants.READ_WRITE_TIMEOUT,
                TimeUnit.SECONDS
            )
            .addNetworkInterceptor(UserAgentInterceptor(environmentHolder.versionName))

        if (debug) {
            val hostnameVerifier: HostnameVerifier = HostnameVerifier { s, sslSession -> true }
            builder.hostnameVerifier(hostnameVerifier)
        }

        return builder.build()
    }

    /**
     * Converter factories are registered on the builder before the base URL and client are set; a
     * null URL returns null, leaving retrofitClient null.
     */
    private fun createRetrofitClient(client: OkHttpClient): Retrofit? {
        val url = builtServerUrl
        if (null == url) {
            logger.d("initRetrofit: unexpected null url")
            return null
        }

        // append factory
        val builder =
            converterFactoryInjector.manageConverterFactoryRegistration(Retrofit.Builder())

        return builder
            .baseUrl(url)
            .client(client)
            .build()
    }

    private fun initRetrofit() {
        val url = builtServerUrl
        if (null == url) {
            logger.d("initRetrofit: unexpected null url")
            return
        }
        if (null == okHttpClient) {
            logger.d("initRetrofit: unexpected null client")
            return
        }
        if (null == builtServerUrl) {
            logger.d("initRetrofit: unexpected null built server url")
        }
        retrofitClient = createRetrofitClient(okHttpClient!!)
    }

    private fun initService() {
        // A null retrofitClient leaves rtsAuth as it was from any earlier run.
        if (null == retrofitClient) {
            logger.d("initService: unexpected null retrofit items")
            return
        }
        rtsAuth = retrofitClient!!.create(
            IRtsAuth::class.java
        )
    }

    fun subscribe(subscriberToken: String, streamName: String, streamAccountId: String): Promise<RtsSubscribeResult> {
        // Fails fast with a rejected promise; rtsAuth is set whenever retrofitClient is, because
        // initService always follows initRetrofit.
        if (!isInitialized) {
            return Promise.reject<RtsSubscribeResult>(
                IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize")
            )
        }
        return Promise(PromiseSolver<RtsSubscribeResult> { solver ->

            val subscribeCall =
                rtsAuth!!.subscribe(
                    "Bearer $subscriberToken",
                    RtsSubscribeBody(
                        streamName,
                        streamAccountId
                    )
                )

            // HttpHelper wraps the Retrofit call in a promise tagged with RTS_SUBSCRIBE as the
            // error origin; the answer's object field holds the parsed body.
            HttpHelper.promise(
                subscribeCall,
                ServerErrorOrigin.RTS_SUBSCRIBE
            )
                .then(ThenVoid { answer: HttpHelper.HttpAnswer<RtsSubscribeResponse>? ->
                    val response: RtsSubscribeResponse? = answer!!.`object`
                    // Checks run in order, and the first that fails rejects and returns. They
                    // reject a missing body, a missing status or data, a status other than
                    // "success", a streamAccountId different from the requested one, and then a
                    // missing jwt, wsUrl, iceServers or urls.
                    if (null == response) {
                        solver.reject(RtsSubscribeException("RTS subscribe error - missing response"))
                        return@ThenVoid
                    }
                    if (null == response.status || null == response.data) {
                        solver.reject(RtsSubscribeException("RTS subscribe error - missing status or data"))
                        return@ThenVoid
                    }
                    val data: RtsSubscribeResponseData = response.data!!

                    if (response.status != "success") {
                        solver.reject(RtsSubscribeException("RTS subscribe error - status = ${response.status}"))
                        return@ThenVoid
                    }
                    if (streamAccountId != data.streamAccountId) {
                        solver.reject(RtsSubscribeException("RTS subscribe error - streamAccountId doesn't match"))
                        return@ThenVoid
                    }
                    if (null == data.jwt || null == data.wsUrl) {
                        solver.reject(RtsSubscribeException("RTS subscribe error - data has missing elements"))
                        return@ThenVoid
                    }
                    if (null == data.iceServers || null == data.urls) {
                        solver.reject(RtsSubscribeException("RTS subscribe error - data has missing elements"))
                        return@ThenVoid
                    }
                    // The JWT is appended as-is, without encoding; for wsUrl W and jwt J the
                    // result is W?token=J.
                    val wsServerUrl = data.wsUrl + "?token=" + data.jwt

                    solver.resolve(RtsSubscribeResult(wsServerUrl, data.iceServers))
                })
                .error { error: Throwable? -> solver.reject(error!!) }
        })
    }

    /**
     * Exceptions reported through AuthentExceptionListener are only logged; nothing is reset or
     * retried.
     */
    override fun onException(throwable: Throwable) {
        logger.e("onException " + throwable.message)
    }

    val isInitialized: Boolean
        get() = null != okHttpClient && null != retrofitClient
}
