/*
 * Builds Retrofit services and an SSE client on copies of a given OkHttpClient. Each builder adds
 * a logging interceptor first and then interceptors that add headers, credentials and a request
 * counter. Retrofit runs application interceptors in the order they are added, so the log sees
 * each request before these additions. The Server-based services read the token and credentials on
 * every request, so changes to the Server apply to services that already exist. The cloud service
 * instead keeps the token it was built with.
 */
package com.pelrafen.an.api.util;

import android.util.Base64;

import com.pelrafen.an.model.Server;
import com.here.oksse.OkSse;

import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ApiServiceFactory {

    /**
     * Shared by every service this class creates. Each request takes the next value as its "_"
     * query parameter, so no two request URLs are the same.
     */
    private static AtomicLong requestGlobalNumber = new AtomicLong(0L);

    /**
     * Read when each logging interceptor is created. A new level set with setHttpLoggingLevel
     * applies only to services built afterwards.
     */
    private static HttpLoggingInterceptor.Level LOG_LEVEL = HttpLoggingInterceptor.Level.BASIC;

    public static void setHttpLoggingLevel(HttpLoggingInterceptor.Level level) {
        LOG_LEVEL = level;
    }

    public static <T> T createTxtService(
            Class<T> serviceClass,
            OkHttpClient client,
            Executor executor,
            Server server,
            String userAgent
    ) {
        OkHttpClient httpClient = client.newBuilder()
                .addInterceptor(makeLogInterceptor())
                .addInterceptor(makeCommonInterceptor(server, "text/plain", userAgent))
                .build();
        return createService(serviceClass, httpClient, executor, server, ScalarsConverterFactory.create());
    }

    public static <T> T createJsonService(
            Class<T> serviceClass,
            OkHttpClient client,
            Executor executor,
            Server server,
            String userAgent
    ) {
        OkHttpClient httpClient = client.newBuilder()
                .addInterceptor(makeLogInterceptor())
                .addInterceptor(makeCommonInterceptor(server, "application/json", userAgent))
                .build();
        return createService(serviceClass, httpClient, executor, server, GsonConverterFactory.create());
    }

    public static <T> T createXmlService(
            Class<T> serviceClass,
            OkHttpClient client,
            Executor executor,
            Server server,
            String userAgent
    ) {
        // The legacy interceptor runs before the common one, so XML requests carry login/password
        // query parameters. When userInfo is set and there is no cloud token, they also carry a
        // Basic Authorization header.
        OkHttpClient httpClient = client.newBuilder()
                .addInterceptor(makeLogInterceptor())
                .addInterceptor(makeLegacyAuthInterceptor(server))
                .addInterceptor(makeCommonInterceptor(server, "application/xml", userAgent))
                .build();
        return createService(serviceClass, httpClient, executor, server, SimpleXmlConverterFactory.create());
    }

    public static <T> T createCloudService(
            Class<T> serviceClass,
            OkHttpClient client,
            Executor executor,
            String url,
            String cloudAuthToken,
            String userAgent
    ) {
        // Unlike the Server-based builders, the bearer token is captured once here. Later changes
        // need a new service.
        OkHttpClient httpClient = client.newBuilder()
                .addInterceptor(makeLogInterceptor())
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();

                    Request.Builder requestBuilder = request
                            .newBuilder()
                            .addHeader("User-Agent", userAgent)
                            .addHeader("Content-Type", "application/json;charset=utf-8")
                            .addHeader("Accept", "application/json, text/plain, */*")
                            .addHeader("Accept-Encoding", "identity")
                            .addHeader("Authorization", String.format("Bearer %s", cloudAuthToken));

                    requestBuilder.url(urlBuilder.build());
                    request = requestBuilder.build();
                    return chain.proceed(request);
                })
                .build();

        // Unlike createService, no trailing slash is added here. Retrofit rejects a base URL whose
        // path does not end in "/".
        HttpUrl baseUrl = HttpUrl.parse(url);
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(executor)
                .baseUrl(baseUrl)
                .build();
        return retrofit.create(serviceClass);
    }

    private static <T> T createService(
            Class<T> serviceClass,
            OkHttpClient client,
            Executor executor,
            Server server,
            Converter.Factory converterFactory
    ) {
        //noinspection deprecation
        String url = server.getSimpleUri().toString();
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        HttpUrl baseUrl = HttpUrl.parse(url.startsWith("serverurl") ? url.replace("serverurl", "") : url);
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(executor)
                .baseUrl(baseUrl)
                .build();
        return retrofit.create(serviceClass);
    }

    private static Interceptor makeCommonInterceptor(
            Server server,
            String accept,
            String userAgent
    ) {
        return chain -> {
            Request request = chain.request();
            HttpUrl.Builder urlBuilder = request.url().newBuilder();

            Request.Builder requestBuilder = request
                    .newBuilder()
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept", accept)
                    .addHeader("Connection", "close")
                    .addHeader("Accept-Encoding", "identity");

            // A cloud token takes priority over stored credentials and goes in the query string,
            // not a header. Basic auth is added only when there is no token.
            if (server.getCloudAuthToken() != null) {
                urlBuilder.addQueryParameter("authToken", server.getCloudAuthToken());
            } else if (server.getUserInfo() != null) {
                // Login and password are URL-decoded before encoding. For example, "a%40b" becomes
                // "a@b", so the header holds "a@b:pass" in Base64. getBytes uses the platform
                // default charset.
                String basicAuth = String.format("%s:%s",
                        URLDecoder.decode(server.getUserInfoLogin(), "UTF-8"),
                        URLDecoder.decode(server.getUserInfoPassword(), "UTF-8"));
                requestBuilder.addHeader("Authorization",
                        "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP).trim());
            }

            // getAndIncrement gives each request its own value even when requests run at the same
            // time on different threads.
            urlBuilder.addQueryParameter("_", String.valueOf(requestGlobalNumber.getAndIncrement()));
            requestBuilder.url(urlBuilder.build());
            request = requestBuilder.build();
            return chain.proceed(request);
        };
    }

    private static Interceptor makeLegacyAuthInterceptor(Server server) {
        return chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder();
            HttpUrl.Builder urlBuilder = request.url().newBuilder();
            // Unlike the Basic header, these values are not URL-decoded first. addQueryParameter
            // encodes them as they are stored.
            if (server.getUserInfo() != null) {
                urlBuilder = urlBuilder
                        .addQueryParameter("login", server.getUserInfoLogin())
                        .addQueryParameter("password", server.getUserInfoPassword());
            }
            requestBuilder.url(urlBuilder.build());
            request = requestBuilder.build();
            return chain.proceed(request);
        };
    }

    private static Interceptor makeLogInterceptor() {
        HttpLoggingInterceptor log = new HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT);
        log.setLevel(LOG_LEVEL);

        return log;
    }


    /**
     * Uses the same header and credential rules as the REST services, with an Accept of
     * text/event-stream.
     */
    public static OkSse makeOkSse(OkHttpClient clnt, Server server, String userAgent) {
        OkHttpClient httpClient = clnt.newBuilder()
                .addInterceptor(makeLogInterceptor())
                .addInterceptor(makeCommonInterceptor(server, "text/event-stream", userAgent))
                .build();
        return new OkSse(httpClient);
    }
}
