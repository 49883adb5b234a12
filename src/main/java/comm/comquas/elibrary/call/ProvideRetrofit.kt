package comm.comquas.elibrary.call

import android.content.Context
import comm.comquas.elibrary.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the ApiService for the server named by the api_base_url setting (res/values/settings.xml).
 */
object ProvideRetrofit {

    /**
     * shortTimeout false gives the slow multipart uploads minutes instead of seconds.
     */
    fun create(context: Context, shortTimeout: Boolean = true): ApiService {
        // Read and write allow 30 s by default and 300 s (five minutes) for uploads. Connect stays
        // 30 s either way.
        val seconds = if (shortTimeout) 30L else 300L
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(seconds, TimeUnit.SECONDS)
            .writeTimeout(seconds, TimeUnit.SECONDS)
            .build()

        // Builds a new client and Retrofit on every call. Retrofit rejects a base URL that does
        // not end in "/".
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
