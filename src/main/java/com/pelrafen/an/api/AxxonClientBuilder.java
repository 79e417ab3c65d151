/*
 * Collects the parts a client needs through chained setters and checks the required ones before
 * building an AxxonClientImpl. Every setter returns the builder itself, so calls can be chained in
 * any order before build.
 */
package com.pelrafen.an.api;

import com.pelrafen.an.api.internal.AxxonClientImpl;
import com.pelrafen.an.model.Server;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

public class AxxonClientBuilder {
    private Server server;
    private OkHttpClient okHttpClient;
    private ExecutorService executor;
    private String userAgent;
    private String configCacheDir;
    private boolean useOldConnectMethod;

    public AxxonClientBuilder setServer(Server server) {
        this.server = server;
        return this;
    }

    public AxxonClientBuilder setClient(OkHttpClient client) {
        this.okHttpClient = client;
        return this;
    }

    public AxxonClientBuilder setExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public AxxonClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public AxxonClientBuilder setConfigCacheDir(String configCacheDir) {
        this.configCacheDir = configCacheDir;
        return this;
    }

    public AxxonClientBuilder setUseOldConnectMethod(boolean useOldConnectMethod) {
        this.useOldConnectMethod = useOldConnectMethod;
        return this;
    }

    /**
     * Only server, executor and okHttpClient are required; userAgent and configCacheDir may stay
     * null and are passed on unchanged. Each call creates a new client, and the connect flag is
     * applied through the interface setter after construction, so one builder can produce several
     * clients.
     */
    public AxxonClient build() {
        if (server == null) {
            throw new IllegalArgumentException("serverInfo can't be null");
        }

        if (executor == null) {
            throw new IllegalArgumentException("executor can't be null");
        }

        if (okHttpClient == null) {
            throw new IllegalArgumentException("okHttpClient can't be null");
        }

        final AxxonClient result = new AxxonClientImpl(server, okHttpClient, executor, userAgent, configCacheDir);
        result.setUseOldConnectMethod(useOldConnectMethod);
        return result;
    }
}
