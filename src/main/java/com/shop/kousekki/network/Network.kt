/*
 * Holds one process-wide Retrofit setup: Builder copies a base URL and OkHttp client into the
 * shared singleton, and retrofit() lazily builds a Retrofit with Gson conversion and RxJava2 call
 * adapters. Builder.build() must run before the first retrofit() call, because a null base URL
 * fails the !! check.
 */
package com.shop.kousekki.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit网络库提供者
 */
class Network {

    private var mBaseUrl: String? = null
    private var mOkHttpClient: OkHttpClient? = null
    private var mRetrofit: Retrofit? = null

    companion object {
        /**
         * 单例模式
         */
        val instance: Network
            get() = SingletonHolder.INSTANCE
    }

    private object SingletonHolder {
        val INSTANCE = Network()
    }

    fun retrofit(): Retrofit {
        if (null == mRetrofit) {
            // Created only once; later Builder.build() calls change the fields but not this cached
            // instance.
            mRetrofit = Retrofit.Builder()
                    .baseUrl(mBaseUrl!!)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(mOkHttpClient!!)
                    .build()
        }
        return mRetrofit!!
    }

    class Builder {

        private var mBaseUrl: String? = null
        private var mOkHttpClient: OkHttpClient? = null

        fun build(): Network {
            ensureSaneDefaults()
            // Every build returns the same singleton, so the last build's settings win.
            val network = Network.instance
            network.mBaseUrl = mBaseUrl
            network.mOkHttpClient = mOkHttpClient
            return network
        }

        private fun ensureSaneDefaults() {
            // Defaults only the client; the base URL stays null if unset.
            if (null == mOkHttpClient) {
                mOkHttpClient = OkHttpClient.Builder().build()
            }
        }

        fun client(client: OkHttpClient): Builder {
            mOkHttpClient = client
            return this
        }

        fun baseUrl(baseUrl: String): Builder {
            mBaseUrl = baseUrl
            return this
        }
    }
}
