/*
 * Static factory that returns SSLContext instances already initialized. Each getInstance overload
 * looks up a context for the protocol and optional provider and passes it to init. init supplies
 * null key managers, trust managers and random source, so JSSE uses its installed defaults for
 * each.
 */
package com.pelrafen.an.api.axxonnext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

public class NaiveSSLContext {
    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return init(SSLContext.getInstance(protocol));
    }

    public static SSLContext getInstance(String protocol, Provider provider) throws NoSuchAlgorithmException {
        return init(SSLContext.getInstance(protocol, provider));
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return init(SSLContext.getInstance(protocol, provider));
    }

    private static SSLContext init(SSLContext sslContext) {
        // Wraps the checked KeyManagementException so the overloads only declare lookup
        // exceptions.
        try {
            sslContext.init(null, null, null);
        } catch (KeyManagementException e) {
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
        return sslContext;
    }

    /**
     * No instances; only the static methods are used.
     */
    private NaiveSSLContext() {
    }
}
