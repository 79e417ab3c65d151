/*
 * Retrofit declarations of the cloud REST endpoints, grouped into login, per-user key/value
 * storage and domain listing. Paths are relative and resolve against the base url of the Retrofit
 * service AxxonCloudClient builds for each group, and each call returns a Single that emits one
 * parsed response or an error.
 */
package com.pelrafen.an.api.axxonnext;

import com.pelrafen.an.model.axxonnext.cloud.BaseResponse;
import com.pelrafen.an.model.axxonnext.cloud.DomainsResponse;
import com.pelrafen.an.model.axxonnext.cloud.KeysResponse;
import com.pelrafen.an.model.axxonnext.cloud.LoginData;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataFb;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataGp;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataVk;
import com.pelrafen.an.model.axxonnext.cloud.LoginResponse;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AxxonCloudApi {
    public interface Login {

        /**
         * Sends no body; the credential comes from the service it is built into, which User.token
         * builds with the refresh token.
         */
        @POST("auth/tokens")
        Single<LoginResponse> tokens();

        @POST("users/login")
        Single<LoginResponse> login(@Body LoginData loginData);

        @POST("users/fbLogin")
        Single<LoginResponse> loginFb(@Body LoginDataFb loginDataFb);

        @POST("users/vkLogin")
        Single<LoginResponse> loginVk(@Body LoginDataVk loginDataVk);

        @POST("users/googleLogin")
        Single<LoginResponse> loginGp(@Body LoginDataGp loginDataGp);

        @POST("users")
        Single<LoginResponse> register(@Body LoginData loginData);

        @POST("users/passwordRecovery")
        Single<LoginResponse> passwordRecovery(@Body LoginData loginData);

        /**
         * Deletes the device token named in the path and returns a BaseResponse rather than login
         * data.
         */
        @DELETE("deviceTokens/{token}")
        Single<BaseResponse> logout(@Path("token") String token);

        @GET("trusted/tokens")
        Single<LoginResponse> thrustedTokens(@Query("customer_id") String customerId);
    }

    public interface Storage {
        @GET("userData/{key}")
        Single<String> get(@Path("key") String key);

        @PUT("userData/{key}")
        Single<BaseResponse> put(@Path("key") String key, @Body String value);

        @DELETE("userData/{key}")
        Single<BaseResponse> del(@Path("key") String key);
    }

    public interface Domains {

        /**
         * perPage fills the limit query and page fills offset, so page is an item offset rather
         * than a page number.
         */
        @GET("domains")
        Single<DomainsResponse> domains(@Query("limit") int perPage, @Query("offset") int page);

        @GET("domains/{domainId}/keys")
        Single<KeysResponse> keys(@Path("domainId") int id);
    }
}
