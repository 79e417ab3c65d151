/*
 * Wraps the cloud account service: logins through several providers, token refresh, a key/value
 * user store and the domain list turned into Server entries. makeServices builds three Retrofit
 * services from the current access token, and setTokens rebuilds them whenever the token pair
 * changes, so later requests carry the new token. The inner User, Storage and Domains classes
 * share the outer token fields and services; successful logins store tokens and notify the
 * RefreshTokenUpdated listener, while checkAuthorisation publishes its verdict on a
 * BehaviorSubject.
 */
package com.pelrafen.an.api.axxonnext;

import com.pelrafen.an.api.util.ApiServiceFactory;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.axxonnext.cloud.BaseResponse;
import com.pelrafen.an.model.axxonnext.cloud.DomainsResponse;
import com.pelrafen.an.model.axxonnext.cloud.KeysResponse;
import com.pelrafen.an.model.axxonnext.cloud.LoginData;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataFb;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataGp;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataVk;
import com.pelrafen.an.model.axxonnext.cloud.LoginProvider;
import com.pelrafen.an.model.axxonnext.cloud.LoginResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.security.auth.login.LoginException;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.HttpException;

public class AxxonCloudClient {
    /**
     * Added to each domain id in getServers: 1000 * 1000 is computed as the int 1,000,000 and
     * widened to long. Being public, static and mutable, a change affects every instance.
     */
    public static long idOffset = 1000 * 1000;

    private ExecutorService executor;
    private OkHttpClient okHttpClient;
    private AxxonCloudApi.Login loginApi;
    private AxxonCloudApi.Storage storageApi;
    private AxxonCloudApi.Domains domainsApi;
    private User user;
    private Domains domains;
    private Storage storage;
    private String username;
    private LoginProvider loginProvider;
    private String avatarUrl;

    /**
     * A BehaviorSubject replays its latest value to late subscribers; only checkAuthorisation
     * pushes to it.
     */
    private Subject<Boolean> authorizationSubject;

    /**
     * Empty rather than null so a fresh client counts as a cold start; setTokens may later store
     * null, and every read here checks both cases.
     */
    private String accessToken = "";
    private String refreshToken = "";
    private String serverUrl;
    private String userAgent;
    private RefreshTokenUpdated onRefreshTokenUpdatedListener;

    public AxxonCloudClient(String baseUrl, OkHttpClient client, ExecutorService executor, String userAgent) {
        this.storage = new Storage();
        this.user = new User();
        this.domains = new Domains();
        this.authorizationSubject = BehaviorSubject.create();

        this.serverUrl = baseUrl;
        this.okHttpClient = client;
        this.executor = executor;
        this.userAgent = userAgent;

        makeServices();
    }

    public void setOnRefreshTokenUpdated(RefreshTokenUpdated onTokensUpdated) {
        this.onRefreshTokenUpdatedListener = onTokensUpdated;
    }

    /**
     * Each service receives the access token as it is now, so setTokens calls this again on every
     * change; User.token replaces only loginApi, using the refresh token.
     */
    private void makeServices() {
        loginApi = ApiServiceFactory.createCloudService(AxxonCloudApi.Login.class, okHttpClient, executor, serverUrl, accessToken, userAgent);
        storageApi = ApiServiceFactory.createCloudService(AxxonCloudApi.Storage.class, okHttpClient, executor, serverUrl, accessToken, userAgent);
        domainsApi = ApiServiceFactory.createCloudService(AxxonCloudApi.Domains.class, okHttpClient, executor, serverUrl, accessToken, userAgent);
    }

    private void onRefreshTokenUpdated(String refreshToken) {
        if (onRefreshTokenUpdatedListener != null) {
            onRefreshTokenUpdatedListener.onRefreshTokenUpdated(refreshToken);
        }
    }

    /**
     * Exchanges the stored refresh token through User.token, which also saves the new pair and
     * notifies the listener. The result is the new access token, or "" when no refresh token is
     * held or the request fails, in which case User.token has already cleared both tokens. The log
     * prints only hash codes of the tokens.
     */
    public Single<String> refreshTokens() {
        if (refreshToken != null && !refreshToken.isEmpty()) {
            return user()
                    .token(refreshToken)
                    .map(loginResponse -> {
                        String at = loginResponse.getAccessToken();
                        String rt = loginResponse.getRefreshToken();

                        System.out.println(String.format("Tokens refreshed. AT=%d, RT=%d", at.hashCode(), rt.hashCode()));

                        return at;
                    })
                    .onErrorReturn(t -> "");
        } else {
            return Single.just("");
        }
    }

    /**
     * Emits whether the session is usable and pushes that to authorizationSubject. Without an
     * access token it only tries a refresh; with one, it probes by deleting storage key "x":
     * success means valid, a 401 triggers a refresh, and any other failure counts as unauthorized
     * and logs out locally.
     */
    public Single<Boolean> checkAuthorisation() {
        System.out.println("Cloud check authorization.");
        if (accessToken == null || accessToken.isEmpty()) {
            System.out.println("\tcold start. Update tokens..");
            // On this cold path a failed refresh yields false without calling user.logout.
            return refreshTokens().map(token -> !StringUtils.isEmpty(token)).doOnSuccess(authorized -> authorizationSubject.onNext(authorized));
        } else {
            System.out.println("\twarm start");
            // A reply whose statusCode isn't 200 becomes an error in Storage.del and lands in the
            // non-401 branch below.
            return storage.del("x")
                    .flatMap(v -> Single.just(true))
                    .onErrorReturn(throwable -> {
                        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 401) {
                            System.out.println("\ttokens outdated, need refresh..");
                            // onErrorReturn needs a plain value, so blockingGet waits for the
                            // refresh on the thread that delivered the error.
                            return refreshTokens().map(token -> !StringUtils.isEmpty(token)).blockingGet();
                        } else {
                            System.err.println("\tauthorization failed");
                            return false;
                        }
                    }).doOnSuccess(authorized -> {
                        authorizationSubject.onNext(authorized);

                        if (!authorized) {
                            user.logout();
                        } else {
                            System.out.println("\tauthorization ok");
                        }
                    });
        }
    }

    /**
     * Only checks that a non-empty access token is held; no request is made, so an expired token
     * still reports true.
     */
    public boolean isAuthorised() {
        return !StringUtils.isEmpty(accessToken);
    }

    public void setTokens(@Nullable String at, @Nullable String rt) {
        accessToken = at;
        refreshToken = rt;
        makeServices();
    }

    public LoginProvider getLoginProvider() {
        return loginProvider;
    }

    public void setLoginProvider(@Nullable LoginProvider provider) {
        loginProvider = provider;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(@Nullable String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public User user() {
        return user;
    }

    public Storage storage() {
        return storage;
    }

    public Domains domains() {
        return domains;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(@Nullable String username) {
        this.username = username;
    }

    public Subject<Boolean> getAuthorizationSubject() {
        return authorizationSubject;
    }

    public interface RefreshTokenUpdated {
        void onRefreshTokenUpdated(String newToken);
    }

    /**
     * serversCache holds the list from the last successful getServers call.
     */
    public class Domains {

        List<Server> serversCache = new ArrayList<>();

        public Single<DomainsResponse> get() {
            // Asks for a single page from offset 0 with the limit 100500, on the io scheduler.
            return domainsApi.domains(100500, 0).subscribeOn(Schedulers.io());
        }

        public Single<List<Server>> getServers() {
            // Read when getServers is called, so servers carry that token even if a refresh
            // happens before the response.
            String authToken = accessToken;

            return get().map(domainsResponse -> domainsResponse.getDomains())
                    .toObservable()
                    .doOnNext(domains -> {
                        if (!domains.isEmpty()) {
                            System.out.println("Cloud servers loaded:");
                        }
                    })
                    .flatMap(domains -> Observable.fromIterable(domains))
                    .doOnNext(domain -> System.out.println(domain.toString()))
                    .toList()
                    .map(domains -> {
                        List<Server> servers = new ArrayList<>();

                        for (DomainsResponse.Domain domain : domains) {
                            Server server;

                            try {
                                String webClientUrl = domain.webClientUrl;

                                // A null url throws here too, and both cases are caught below and
                                // replaced by an offline entry.
                                if (webClientUrl.isEmpty()) {
                                    throw new IllegalArgumentException("server has no url");
                                }

                                while (webClientUrl.startsWith("/")) {
                                    webClientUrl = webClientUrl.replaceFirst("/", "");
                                }

                                final String scheme = "https://";
                                final String url = scheme + webClientUrl;

                                server = Server.create(domain.name, url, "", "");
                                // Domain id 42 gives server id 1,000,042; the offline entry below
                                // uses the same id, so a domain keeps one id either way.
                                server.setId(idOffset + domain.id);
                                server.setCloudAuthToken(authToken);
                            } catch (Exception e) {
                                // unusable domain: replaced by an offline placeholder below
                                server = null;
                            }

                            // A domain with a broken url or status "offline" still gets an
                            // inactive, offline entry pointing at the cloud base url, so the
                            // result has exactly one server per domain.
                            if (server == null || "offline".equals(domain.status)) {
                                server = Server.create(domain.name, serverUrl, "", "");
                                server.setActive(false);
                                server.setId(idOffset + domain.id);
                                server.setCloudAuthToken("placeholder");
                                server.setOffline();
                            }

                            servers.add(server);
                        }

                        return servers;
                    })
                    .doOnSuccess(servers -> serversCache = servers)
                    .toObservable()
                    .first(new ArrayList<>());
        }

        public Single<KeysResponse> getKeys(int domainId) {
            return domainsApi.keys(domainId).subscribeOn(Schedulers.io());
        }
    }

    public class Storage {
        public Single<String> get(String key) {
            // A 404 becomes "", so a missing key looks like a stored empty value; other errors are
            // rethrown wrapped in a new Exception.
            return storageApi.get(key).onErrorReturn(ex -> {
                if (ex instanceof HttpException && ((HttpException) ex).code() == 404) {
                    return "";
                } else {
                    throw new Exception(ex);
                }
            }).subscribeOn(Schedulers.io());
        }

        public Single<BaseResponse> put(String key, int value) {
            return put(key, String.valueOf(value));
        }

        public Single<BaseResponse> put(String key, String value) {
            return storageApi.put(key, value).doOnSuccess(baseResponse -> {
                // The HTTP call can succeed while the body reports failure; any statusCode other
                // than 200, say 403, fails the Single with the body's result text.
                if (baseResponse.statusCode != 200) {
                    throw new Exception(baseResponse.result);
                }
            }).subscribeOn(Schedulers.io());
        }

        public Single<BaseResponse> del(String key) {
            return storageApi.del(key).subscribeOn(Schedulers.io()).doOnSuccess(baseResponse -> {
                if (baseResponse.statusCode != 200) {
                    throw new Exception(baseResponse.result);
                }
            });
        }
    }

    public class User {
        /**
         * Rebuilds loginApi with the given token as credential before calling auth/tokens; an
         * empty token fails at once with LoginException. On success setTokens rebuilds it again
         * with the new access token; on failure both tokens are cleared.
         */
        public Single<LoginResponse> token(@NotNull String token) {
            if (token.isEmpty()) {
                return Single.error(new LoginException());
            }

            loginApi = ApiServiceFactory.createCloudService(AxxonCloudApi.Login.class, okHttpClient, executor, serverUrl, token, userAgent);

            return loginApi.tokens()
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    }).doOnError(throwable -> setTokens(null, null));
        }

        public Single<LoginResponse> login(@NotNull String login, @NotNull String password, @NotNull String twoFactorAuthCode) {
            // Only login and password are checked; an empty two-factor code is sent as is.
            if (login.isEmpty() || password.isEmpty()) {
                return Single.error(new LoginException());
            }

            return loginApi.login(new LoginData(login, password, twoFactorAuthCode))
                    .subscribeOn(Schedulers.io())
                    .map(loginResponse -> loginResponse.withLoginProvider(LoginProvider.AxxonNet))
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        setLoginProvider(loginResponse.getLoginProvider());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    });
        }

        public Single<LoginResponse> loginGp(LoginDataGp loginDataGp) {
            return loginApi.loginGp(loginDataGp)
                    .subscribeOn(Schedulers.io())
                    .map(loginResponse -> loginResponse.withLoginProvider(LoginProvider.Google))
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        setLoginProvider(loginResponse.getLoginProvider());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    });
        }

        public Single<LoginResponse> loginVk(@NotNull LoginDataVk loginDataVk) {
            return loginApi.loginVk(loginDataVk)
                    .subscribeOn(Schedulers.io())
                    .map(loginResponse -> loginResponse.withLoginProvider(LoginProvider.VKontakte))
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        setLoginProvider(loginResponse.getLoginProvider());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    });
        }

        public Single<LoginResponse> loginFb(String token, String clientId, @NotNull String locale) {
            LoginDataFb loginData = new LoginDataFb();
            loginData.accessToken = token;
            loginData.clientId = clientId;
            loginData.locale = locale;

            return loginApi.loginFb(loginData)
                    .subscribeOn(Schedulers.io())
                    .map(loginResponse -> loginResponse.withLoginProvider(LoginProvider.Facebook))
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        setLoginProvider(loginResponse.getLoginProvider());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    });
        }

        /**
         * Sends an empty two-factor code and stores no tokens, unlike the logins.
         */
        public Single<LoginResponse> register(String login, String password) {
            LoginData loginData = new LoginData(login, password, "");

            return loginApi.register(loginData).subscribeOn(Schedulers.io());
        }

        /**
         * Local only: clears tokens and profile fields and reports "" as the refresh token.
         */
        public void logout() {
            setTokens(null, null);
            onRefreshTokenUpdated("");
            setUsername(null);
            setLoginProvider(LoginProvider.Unknown);
            setAvatarUrl(null);
        }

        /**
         * Local state is cleared first, so loginApi has been rebuilt with a null token before the
         * delete is sent; no subscribeOn is applied here.
         */
        public Single<BaseResponse> logout(String deviceToken) {
            logout();
            return loginApi.logout(deviceToken);
        }

        /**
         * Sends the value as the customer_id query and, like User.token, stores the returned pair
         * on success and clears both tokens on failure.
         */
        public Single<LoginResponse> thrustedTokens(@NotNull String token) {
            return loginApi
                    .thrustedTokens(token)
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(loginResponse -> {
                        setTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
                        onRefreshTokenUpdated(loginResponse.getRefreshToken());
                    }).doOnError(throwable -> setTokens(null, null));
        }
    }
}
