package org.dormedex.tateapp.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TateClient {
    private TateService apiService;
    /**
     * Retrofit requires the base URL to end in "/"; the relative paths in TateService then resolve
     * beneath "production-v3/". The JVM system property "tate.baseUrl" points it at another
     * server, e.g. one on this machine.
     */
    private final String BASE_URL = System.getProperty("tate.baseUrl", "https://content.gallery-guide.example/production-v3/");

    public TateClient(Context context) {
        // Maps camelCase fields to snake_case JSON keys, so a field openingHours reads the key
        // "opening_hours".
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        Cache cache = generateCache(context);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Callbacks come on the main thread, as Retrofit does on Android by itself, also
                // where it runs on another VM (e.g. under Robolectric).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        this.apiService = retrofit.create(TateService.class);
    }

    public TateService getService() {
        return this.apiService;
    }

    private Cache generateCache(Context context) {
        File cacheDirectory = new File(context.getCacheDir(), "responses");
        // Caps the on-disk response cache at 10 * 1024 * 1024 = 10,485,760 bytes; OkHttp evicts
        // older entries beyond that.
        return new Cache(cacheDirectory, 10 * 1024 * 1024);
    }
}
