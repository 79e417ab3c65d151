/*
 * Application subclass that sets up process-wide services at startup and hands them out through
 * static getters, most of them backed by the single instance saved in onCreate. onCreate
 * configures crash reporting, logging, fonts, the server database, image loading, the persistent
 * store, the cloud client and the video library, in an order where later steps read preferences
 * and resources that are ready by then. The active server client is installed later through
 * setClient, which rebuilds Picasso and the events manager around it. Getters that go through
 * getInstance, such as getAnalytics, getEventsManager and connectivityManager, throw if used
 * before onCreate stores the instance.
 */
package com.pelrafen.an;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.widget.ImageView;

import butterknife.ButterKnife;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.akaita.java.rxjava2debug.RxJava2Debug;
import com.pelrafen.an.analytics.Analytics;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.api.util.ApiServiceFactory;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.axxonnext.cloud.LoginProvider;
import com.pelrafen.an.rx.events.RxBus;
import com.pelrafen.an.storage.PersistentStore;
import com.pelrafen.an.storage.SingleCameraFps;
import com.pelrafen.an.util.ConnectivityManager;
import com.pelrafen.an.util.CrashlyticsTree;
import com.pelrafen.an.util.MainThreadBus;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.utils.CompositeDatabase;
import com.pelrafen.an.wearSync.WearSyncTx;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kenumir.materialsettings.storage.PreferencesStorageInterface;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.readystatesoftware.chuck.ChuckInterceptor;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tspoon.traceur.Traceur;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import org.videolan.libvlc.LibVLC;

import timber.log.Timber;

public class App extends MultiDexApplication {

    /**
     * Shared media library handle, created in onCreate with an empty option list and released in
     * onTerminate.
     */
    public static LibVLC libVLC;

    public static final String serverNameAxxonNext = "AxxonNext";
    public static final String serverNameIntellect = "Intellect";

    /**
     * Only element 0 of each build alias array is kept here; the full arrays are passed to
     * Server.setServerNameAliases in onCreate.
     */
    public static final String serverNameAxxonNextReplace = BuildConfig.SERVER_NAME_AXXONNEXT[0];
    public static final String serverNameIntellectReplace = BuildConfig.SERVER_NAME_INTELLECT[0];

    /**
     * True only when both first aliases equal the fixed names ignoring case; a mismatch in either
     * one makes it false.
     */
    public static final boolean isServerNameTranslated = serverNameAxxonNext.equalsIgnoreCase(
            serverNameAxxonNextReplace) && serverNameIntellect.equalsIgnoreCase(
            serverNameIntellectReplace);

    /**
     * Otto bus wrapped in MainThreadBus and shared by every screen; BaseActivity registers with it
     * on resume and unregisters on pause.
     */
    private static Bus bus = new MainThreadBus(new Bus());
    /**
     * Fixed pool of four threads, so at most four decode tasks run at once and the rest wait in
     * its queue.
     */
    private static ExecutorService decodeStreamExecutor = Executors.newFixedThreadPool(4);
    private static RxBus rxBus = new RxBus();

    private ConnectivityManager connectivityManager = new ConnectivityManager();

    private static PersistentStore store;
    private static AxxonClient client;
    private static CompositeDatabase database;
    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Cached pools create threads on demand and reuse idle ones, so a burst of API calls or
     * downloads starts at once instead of queueing.
     */
    private static ExecutorService apiExecutor = Executors.newCachedThreadPool();
    private static ExecutorService downloadStreamExecutor = Executors.newCachedThreadPool();

    private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken != null) return;

            if (getCloudClient().isAuthorised()
                    && getCloudClient().getLoginProvider() == LoginProvider.VKontakte) {
                Timber.d("VK auth token changed. New token is %s", newToken);
            }
        }
    };
    private RefWatcher refWatcher;
    private Analytics analytics;

    /**
     * Set as the first step of onCreate; every static getter that calls getInstance depends on it.
     */
    private static App instance;
    private GoogleApiClient mGoogleApiClient;
    private Picasso picasso;
    /**
     * One background thread shared by every Picasso instance that initPicasso builds, so image
     * downloads run one at a time.
     */
    private final ExecutorService picassoExecutor = Executors.newSingleThreadExecutor();
    private EventsManager eventsManager;

    private WearSyncTx wearSync;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored right after super.onCreate because the analytics step below already calls
        // getInstance().
        instance = this;

        // Crash screen setup: crashes in the background stay silent, and the error screen offers a
        // restart, logs the error on restart and tracks visited activities.
        CaocConfig.Builder
                .create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .trackActivities(true)
                .apply();

        Traceur.enableLogging();

        Iconics.registerFont(new GoogleMaterial());
        Iconics.registerFont(new FontAwesome());
        Iconics.registerFont(new MaterialDesignIconic());

        analytics = Analytics.create(this);

        // Analytics follows the same preference as crash reporting, which is read afresh through
        // getPreferences on every call.
        analytics.setEnabled(getInstance().isCrashlyticsEnabled());

        // Crash reporting starts only when the analytics preference is on (default true); the
        // device ANDROID_ID, or "unknown" when it is null, becomes the user id, and build metadata
        // is attached as string keys.
        if (isCrashlyticsEnabled()) {
            Fabric.with(this, new Crashlytics());
            final String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            Crashlytics.setUserIdentifier(androidId != null ? androidId : "unknown");

            Crashlytics.setString("build_time", BuildConfig.BUILD_TIME);
            Crashlytics.setString("vcs_id_s", BuildConfig.VCS_IDS);
            Crashlytics.setString("vcs_id_n", BuildConfig.VCS_IDN);
            Crashlytics.setString("vcs_branch", BuildConfig.VCS_BRANCH);
            Crashlytics.setString("BUILD_NUMBER", BuildConfig.BUILD_NUMBER);
            Crashlytics.setString("BUILD_KEY", BuildConfig.BUILD_KEY);

            analytics.connectForCatchUncaughtExceptions();
            analytics.applicationStart();
        }

        JodaTimeAndroid.init(this);

        // With reporting off, a tree that drops every message is planted, so Timber calls anywhere
        // in the app produce no output.
        if (isCrashlyticsEnabled()) {
            Timber.plant(new CrashlyticsTree());
        } else {
            Timber.plant(new Timber.Tree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                }
            });
        }

        ButterKnife.setDebug(BuildConfig.DEBUG);

        // Registers every configured alias for each server kind, not just the first one kept in
        // the static fields above.
        Server.setServerNameAliases(BuildConfig.SERVER_NAME_AXXONNEXT, BuildConfig.SERVER_NAME_INTELLECT);

        // Demo servers come from a resource array; whether they are used follows the stored
        // preference, which defaults to true.
        database = CompositeDatabase.create(this, getResources().getStringArray(R.array.demo_servers));
        database.setUseDemoServers(getPreferences().load("prefShowDemoServers", true));

        // No server client exists yet at this point, so the interceptor built here adds only the
        // user agent until setClient rebuilds Picasso.
        getInstance().initPicasso();

        // Each load reads the picasso field at call time, so the instance rebuilt by setClient is
        // picked up; while it is null, loads and cancels are skipped, and both placeholders are
        // always null.
        DrawerImageLoader.init(new DrawerImageLoader.IDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                set(imageView, uri, placeholder);
            }

            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                if (App.this.picasso != null)
                    App.this.picasso.load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                if (App.this.picasso != null) App.this.picasso.cancelRequest(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx) {
                return null;
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                return null;
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // getStore returns null until this line has run, since the store is created only here.
        store = new PersistentStore(preferences);

        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(this);

        // Built eagerly from stored preferences; getCloudClient builds it again lazily after
        // invalidateCloudClient has cleared it.
        makeCloudClient();

        wearSync = new WearSyncTx(this);

        // Assembly tracking is limited to stack frames from this application's package.
        RxJava2Debug.enableRxJava2AssemblyTracking(new String[]{BuildConfig.APPLICATION_ID});

        ArrayList<String> options = new ArrayList<>();
        libVLC = new LibVLC(this, options);

        // Receives RxJava errors that have no other handler; they are sent to Crashlytics when
        // reporting is on and otherwise dropped, and with a handler set RxJava no longer passes
        // them to the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler((e) -> {
            if (isCrashlyticsEnabled()) Crashlytics.logException(e);

        });

        // Heap limit converted to megabytes, e.g. 268435456 bytes / 1024 / 1024 = 256.
        Timber.i("Max Mem in MB:%d", (Runtime.getRuntime().maxMemory() / 1024 / 1024));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform calls onTerminate only in emulated processes, never on production devices,
        // so this release does not run there.
        libVLC.release();
    }

    public static App get(Context context) {
        // Throws ClassCastException if the application context is not an App.
        return (App) context.getApplicationContext();
    }

    public static Bus getEventBus() {
        return bus;
    }

    public static RxBus getRxEventBus() {
        return rxBus;
    }

    public static Analytics getAnalytics() {
        return getInstance().analytics;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public static PersistentStore getStore() {
        return store;
    }

    public static AxxonClient getClient() {
        return client;
    }

    /**
     * Installs the active server client and then rebuilds what depends on it, in order: crash keys
     * from the server version and kind, a fresh Picasso whose interceptor now sees this client, an
     * events manager fetching 20 items per portion, and connectivity monitoring. A null client
     * fails at serverVersion() when reporting is on.
     */
    public static void setClient(AxxonClient client) {
        App.client = client;
        if (getInstance().isCrashlyticsEnabled()) {
            Crashlytics.setString("serverVersion", client.serverVersion());
            Crashlytics.setString("serverKind", client.serverKind().name());
        }
        getInstance().initPicasso();
        getInstance().eventsManager = EventsManager.create(client);
        getInstance().eventsManager.setPortionSize(20);
        connectivityManager().init(client);
    }

    /**
     * Builds a new OkHttp client and Picasso instance and replaces the current one. The
     * interceptor reads the static client on every request and adds Basic auth only when the
     * request host equals the client's server host, ignoring case; the credentials are the server
     * URI's user info, e.g. "user:pass", Base64-encoded without line wraps, or the fixed
     * "fake:fake" pair when the URI has none. Timeouts are 5 s for connect and write and 15 s for
     * read.
     */
    private void initPicasso() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(
                        chain -> {
                            final Request.Builder builder = chain.request().newBuilder();

                            builder.addHeader("User-Agent", getString(R.string.user_agent));

                            if (hasClient() && chain.request().url().uri().getHost()
                                    .equalsIgnoreCase(client.serverInfo().getHost())) {
                                builder.addHeader("Authorization",
                                        "Basic " + Base64.encodeToString(
                                                (client.serverInfo()
                                                        .getUserInfo() != null ? client.serverInfo()
                                                        .getUserInfo() : "fake:fake")
                                                        .getBytes(), Base64.NO_WRAP)
                                                .trim());
                            }
                            return chain.proceed(builder.build());
                        }

                )
                .build();

        // Callers that kept an earlier result of getPicasso() still hold the old, shut-down
        // instance, so they should read it again after setClient.
        if (this.picasso != null) this.picasso.shutdown();
        this.picasso = new Picasso.Builder(getApplicationContext())
                .executor(picassoExecutor)
                .downloader(new OkHttp3Downloader(okHttpClient))
                .indicatorsEnabled(BuildConfig.DEBUG)
                .loggingEnabled(BuildConfig.DEBUG)
                .listener((picasso, uri, exception) -> {
                    Timber.e(exception);
                })
                .build();
    }

    public static boolean hasClient() {
        return client != null;
    }

    public static CompositeDatabase getDB() {
        return database;
    }

    /**
     * Returns a new wrapper on each call, so every preference getter below reads the currently
     * stored value.
     */
    public  StorageInterface getPreferences() {
        return new PreferencesStorageInterface(this);
    }

    public float getFps() {
        // Falls back to the NORMAL single-camera rate when nothing is stored.
        return getPreferences().load("video_fps", SingleCameraFps.NORMAL.Value);
    }

    /**
     * With live streaming on (default true) the stored fps is returned unchanged; otherwise it is
     * divided by the NORMAL rate, so a stored value equal to NORMAL gives 1.
     */
    public float getFpsMulticam() {
        final float fps = getFps();
        final boolean liveStream = getInstance().getPreferences().load("prefLiveStream", true);
        return liveStream ? fps : fps / SingleCameraFps.NORMAL.Value;
    }

    public int getLargeImageWidth() {
        return getPreferences().load("resolution_width", Prefs.defaultLargePicSize);
    }

    public int getImageWidthMulticam() {
        return getPreferences().load("resolution_multycam_width", Prefs.defaultSmallPicSize);
    }

    public boolean isCrashlyticsEnabled() {
        return getPreferences().load("prefAnalyticsEnabled", true);
    }

    public boolean getUseRTSP() {
        return getPreferences().load("prefUseRTSP", false);
    }

    public static Gson getGson() {
        return gson;
    }

    public static ExecutorService getApiExecutor() {
        return apiExecutor;
    }

    public static ExecutorService getDownloadExecutor() {
        return downloadStreamExecutor;
    }

    public static ExecutorService getDecodeExecutor() {
        return decodeStreamExecutor;
    }

    public static RefWatcher getRefWatcher(Context context) {
        App application = (App) context.getApplicationContext();
        return application.refWatcher;
    }

    public static App getInstance() {
        return instance;
    }

    @SuppressLint("BadHostnameVerifier")
    public OkHttpClient makeOkHttpClient() {
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                            String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                            String authType) throws CertificateException {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        };

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                })
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .hostnameVerifier((hostname, session) -> true)
                .followSslRedirects(false)
                .followRedirects(false)
                ;

        final boolean doLogging = getPreferences().load("prefHttpLogging", false);

        if (doLogging) {
            builder.addInterceptor(new ChuckInterceptor(this));
        }

        ApiServiceFactory.setHttpLoggingLevel(doLogging ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.BASIC);

        return builder.build();
    }

    public static EventsManager getEventsManager() {
        return getInstance().eventsManager;
    }

    /**
     * Built again from stored preferences when null, e.g. after invalidateCloudClient.
     */
    public static AxxonCloudClient getCloudClient() {
        if (cloudClient == null) getInstance().makeCloudClient();

        return cloudClient;
    }

    public static String getCloudUrl() {
        // A stored cloud address overrides the resource default.
        return getInstance()
                .getPreferences()
                .load("prefCloudUrl", getInstance().getString(R.string.cloud_server_url));
    }

    /**
     * Starts from makeOkHttpClient but swaps in the platform's default trust manager and OkHttp's
     * standard hostname verifier, keeping its timeouts, cookie handling and redirect settings. It
     * then restores the session from preferences: empty stored strings become null, only the
     * refresh token is restored while the access token starts null, and every refreshed token is
     * saved back.
     */
    private void makeCloudClient() {
        final String url = getCloudUrl();
        final String userAgent = getString(R.string.user_agent);
        final X509TrustManager trustManager = defaultTrustManager();
        final SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        final OkHttpClient okHttpClient = makeOkHttpClient().newBuilder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                .build();

        cloudClient = new AxxonCloudClient(url,
                okHttpClient,
                apiExecutor,
                userAgent);

        cloudClient.setOnRefreshTokenUpdated((token) -> {
            getPreferences().save("prefAxxonCloudRefreshToken", token);
        });

        // The provider is stored as an enum ordinal with Unknown as the default; reordering the
        // LoginProvider constants changes which provider a stored number maps to, and an ordinal
        // past the end makes values()[ordinal] throw.
        final int ordinal = getPreferences().load("prefAxxonCloudLoginProvider",
                LoginProvider.Unknown.ordinal());
        final String refreshToken = getPreferences().load("prefAxxonCloudRefreshToken", "");
        final String username = getPreferences().load("prefAxxonCloudUsername", "");
        final String avatar = getPreferences().load("prefAxxonCloudAvatar", "");

        final String refreshTokenOrNull = refreshToken.isEmpty() ? null : refreshToken;
        final String usernameOrNull = username.isEmpty() ? null : username;
        final String avatarOrNull = avatar.isEmpty() ? null : avatar;

        cloudClient.setUsername(usernameOrNull);

        cloudClient.setTokens(null, refreshTokenOrNull);
        cloudClient.setLoginProvider(LoginProvider.values()[ordinal]);
        cloudClient.setAvatarUrl(avatarOrNull);
    }

    private static AxxonCloudClient cloudClient;

    /**
     * Initialising the factory with a null KeyStore loads the system's default trusted
     * certificates; the first X509TrustManager it offers is returned, and IllegalStateException is
     * thrown when there is none.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    public GoogleApiClient getGoogleApiClient() {
        // Built on the first call and cached afterwards; it is not connected here.
        if (mGoogleApiClient == null) {

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        return mGoogleApiClient;
    }

    public static ConnectivityManager connectivityManager() {
        return getInstance().connectivityManager;
    }

    public static WearSyncTx getWearSync() {
        return getInstance().wearSync;
    }

    /**
     * Logs the current cloud user out before dropping the client; the next getCloudClient call
     * builds a new one from whatever preferences then hold.
     */
    public static void invalidateCloudClient() {
        if (cloudClient != null) cloudClient.user().logout();
        cloudClient = null;
    }

    public static String getDeviceId_2() {
        // Reads the static instance directly, so it needs onCreate to have run.
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Observable.interval(600, TimeUnit.MILLISECONDS)
                .take(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(200, 255));
                    } else {
                        v.vibrate(200);
                    }
                });
    }
}
