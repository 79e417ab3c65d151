/*
 * Signs the user into the app's cloud account, either with a login and password or through Google,
 * VK or Facebook sign-in, and shows the result. Each social path first gets a provider token, then
 * passes it to the cloud client's matching login call. When the view is created, an authorisation
 * check decides whether the sign-in panel or the user-info panel is visible. Successful logins,
 * and logout, end in onAuthorization, which stores provider, name and avatar, refreshes the panels
 * and, after a success, syncs the server list; failures end in onLoginError. Google and VK results
 * come back through onActivityResult, and login subscriptions are added to compositeDisposable.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.SettingsActivity;
import com.pelrafen.an.events.OpenCloudSiteEvent;
import com.pelrafen.an.events.ShowArrowOrHamburgerEvent;
import com.pelrafen.an.events.ShowRegisterFragmentEvent;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataGp;
import com.pelrafen.an.model.axxonnext.cloud.LoginDataVk;
import com.pelrafen.an.model.axxonnext.cloud.LoginError;
import com.pelrafen.an.model.axxonnext.cloud.LoginProvider;
import com.pelrafen.an.model.axxonnext.cloud.LoginResponse;
import com.pelrafen.an.util.CloudSyncManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.json.JSONException;

import retrofit2.HttpException;

import timber.log.Timber;

public class CloudAuthFragment extends BaseFragment {
    /**
     * Storage key read by the get button and deleted by the remove button through the cloud
     * storage API.
     */
    final String key = "test_key";
    /**
     * These views are bound by ButterKnife in onCreateView, so they can be used only after that
     * call.
     */
    @BindView(R.id.layCloudUrl) ViewGroup layCloudUrl;
    @BindView(R.id.layAuthorisation) ViewGroup layAuthorisation;
    @BindView(R.id.layUserInfo) ViewGroup layUserInfo;
    @BindView(R.id.etLogin) TextInputEditText etLogin;
    @BindView(R.id.etLoginWrapper) TextInputLayout etLoginWrapper;
    @BindView(R.id.etPassword) TextInputEditText etPassword;
    @BindView(R.id.etPasswordWrapper) TextInputLayout etPasswordWrapper;
    @BindView(R.id.btnLogin) Button btnAuth;
    @BindView(R.id.btnLogout) Button btnLogout;
    @BindView(R.id.btnLoginFB) View btnLoginFB;
    @BindView(R.id.btnLoginGP) ViewGroup btnLoginGP;
    @BindView(R.id.btnLoginVK) View btnLoginVK;
    @BindView(R.id.btnGet) Button btnGet;
    @BindView(R.id.btnRemove) Button btnRemove;
    @BindView(R.id.btnPut) Button btnPut;
    @BindView(R.id.btnRegister) Button btnRegister;
    @BindView(R.id.btnForgotPassword) Button btnForgotPassword;
    @BindView(R.id.btnClearFields) ImageButton btnClearFields;
    @BindView(R.id.etData) EditText etData;
    @BindView(R.id.tvCloudServerUrl) TextView tvCloudServerUrl;
    @BindView(R.id.tvUserName) TextView tvUserName;
    @BindView(R.id.tvLoginMethod) TextView tvLoginMethod;
    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.btnEditCloudServerUrl) Button btnEditCloudServerUrl;
    /**
     * Visible only while the authorisation check started in onViewCreated is still running.
     */
    @BindView(R.id.pbAuthCheckWaiter) ProgressBar pbAuthCheckWaiter;

    /**
     * Built once in onCreate and shown by showWaiter. It is hidden by onAuthorization,
     * onLoginError and onPause, and dismissed only in onDestroy.
     */
    private MaterialDialog loginWaiterDialog;
    /**
     * onActivityResult forwards every activity result to this manager, so initFacebookButton in
     * onViewCreated must create it before any result can arrive.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Created in code and never added to the layout; onBtnLoginFBclick clicks it programmatically
     * to start the Facebook login flow.
     */
    private LoginButton btnFacebookLogin;

    /**
     * Starts as an already-disposed Disposable, so onPause can call dispose even if onViewCreated
     * never replaced it with the real check.
     */
    private Disposable authCheck = Disposables.disposed();

    /**
     * Request code for the Google sign-in activity; onActivityResult matches it to route the
     * result to handleSignInResultGP.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * VKSdk.onActivityResult invokes this callback. On success, the VK token and email go to the
     * cloud's loginVk call. If the cloud accepts them, the VK users API is also queried for the
     * full name and 200-pixel photo, so onAuthorization runs only after both requests finish.
     */
    private  VKCallback<VKAccessToken> vkCallback = new VKCallback<VKAccessToken>() {
        @Override
        @SuppressLint("CheckResult")
        public void onResult(VKAccessToken res) {
            Timber.i("User passed Authorization VK");
            // Sends the default locale as a string such as "en_US" and the device id along with
            // the VK token and email.
            LoginDataVk data =  new LoginDataVk(res.accessToken, res.email, Locale.getDefault().toString(), App.getDeviceId_2());

            // Results are moved to the main thread before any view or dialog is touched.
            App.getCloudClient().user().loginVk(data).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                    .subscribe(loginResponse -> {
                        if (loginResponse.isSuccess()) {
                            VKParameters parameters = VKParameters.from("fields", "full_name, photo_200");
                            VKApi.users().get(parameters).executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);
                                    // parsedModel is cast to a list of full users, and its first
                                    // entry supplies the display name and photo.
                                    VKList<VKApiUserFull> users = (VKList<VKApiUserFull>) response.parsedModel;
                                    String name = users.get(0).toString();
                                    String avatar = users.get(0).photo_200;
                                    onAuthorization(loginResponse, name, avatar);
                                }

                                @Override
                                public void onError(VKError error) {
                                    Timber.d("vk onComplete %s", error.toString());
                                    onLoginError(LoginProvider.VKontakte);
                                }
                            });
                        } else {
                            onLoginError(LoginProvider.VKontakte);
                        }
                    } , e -> {
                        if (e instanceof LoginException) {
                            Timber.e(e);
                            onLoginError(LoginProvider.VKontakte);
                        } else if (e instanceof HttpException){
                            String json = ((HttpException) e).response().errorBody().string();
                            Timber.e(json);
                            LoginError error = App.getGson().fromJson(json, LoginError.class);
                            // This one 400 response with the key
                            // "error.cant.create.user.from.mobile" gets an explanatory dialog on
                            // top of the normal error. Any other HTTP error is reported against
                            // the cloud provider.
                            if (error.statusCode == 400 && error.messageKey.equals("error.cant.create.user.from.mobile")){
                                Timber.d("known Vk bug. Show explaination dialog..");

                                onLoginError(LoginProvider.VKontakte);

                                // Phrase replaces the url placeholder in the string resource with
                                // the current cloud URL. The resource must contain that key,
                                // because Phrase rejects keys it cannot find in the pattern.
                                CharSequence text = Phrase.from(getString(R.string.vk_login_error_explaination))
                                        .put("url", App.getCloudUrl())
                                        .format();

                                new MaterialDialog.Builder(getContext())
                                        .content(text)
                                        .onPositive((dialog, which) -> postEvent(new OpenCloudSiteEvent()))
                                        .onNegative((dialog, which) -> {
                                            dialog.dismiss();
                                        })
                                        .positiveText(R.string.go)
                                        .negativeText(android.R.string.no)
                                        .show();
                            } else {
                                onLoginError(LoginProvider.AxxonNet);
                            }
                        } else {
                            Timber.e(e);
                            onLoginError(LoginProvider.AxxonNet);
                        }
                    });
        }
        // VK sign-in was cancelled or failed, so no cloud request is made.
        @Override
        public void onError(VKError error) {
            Timber.i("User didn't pass Authorization VK");
            onLoginError(LoginProvider.VKontakte);
        }
    };

    /**
     * The screen is reported to analytics when the instance is created, not when it becomes
     * visible.
     */
    public static CloudAuthFragment newInstance() {
        CloudAuthFragment fragment = new CloudAuthFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns the options menu on, but onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
        // Uses the fragment's context, so it can only be built once the fragment is attached; its
        // content is a fixed text.
        loginWaiterDialog = new MaterialDialog.Builder(getContext())
                .icon(getContext().getResources().getDrawable(R.drawable.ic_info_white_48dp))
                .content("login..")
                .build();
    }

    @Override protected String getSubtitle() {
        return getString(R.string.cloud_name);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_auth, container, false);
        // The binding handle is kept in unbinder.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @SuppressLint("CheckResult")
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any activity result arrives, because onActivityResult uses
        // fbCallbackManager without a null check.
        initFacebookButton();

        // doOnEvent fires on both success and error, so the progress bar is hidden either way. On
        // error the failure is only logged, and neither panel's visibility is changed.
        authCheck = App.getCloudClient().checkAuthorisation()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> pbAuthCheckWaiter.setVisibility(View.VISIBLE))
                .doOnEvent((aBoolean, throwable) -> pbAuthCheckWaiter.setVisibility(View.GONE))
                .subscribe(isAuthorized -> updateInterface(isAuthorized),
                    error -> Timber.e(error));

        // Both views are hidden every time the view is created, whatever the check returns.
        layCloudUrl.setVisibility(View.GONE);
        btnLoginFB.setVisibility(View.GONE);
    }

    @Override public void onResume() {
        super.onResume();

        setHasOptionsMenu(true);

        // Shows the URL saved under "prefCloudUrl", or the app's default cloud URL if none is
        // saved.
        tvCloudServerUrl.setText(
                App.getInstance().getPreferences().load("prefCloudUrl", App.getCloudUrl()));

        // Only when arguments exist and the fragment is visible to the user does it tell the host
        // whether to show a back arrow, using ARG_IN_BACK_STACK (false if absent).
        if (getArguments() != null && getUserVisibleHint()) {
            postEvent(new ShowArrowOrHamburgerEvent(getArguments().getBoolean("ARG_IN_BACK_STACK")));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the authorisation check; onResume does not restart it, only a new onViewCreated
        // does.
        authCheck.dispose();
        // hide keeps the dialog for reuse after the fragment comes back to the foreground.
        loginWaiterDialog.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loginWaiterDialog.dismiss();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the Facebook manager and the VK SDK, each of which acts only
        // on its own request codes; the VK SDK calls vkCallback when the result is its
        // authorization.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResultGP(result);
        }
    }

    @OnClick(R.id.btnLogin)
    public void onBtnAuthClick() {
        // The fields are read without validation, so empty strings are sent as they are.
        String login = etLogin.getText().toString();
        String password = etPassword.getText().toString();

        App.getCloudClient().user().login(login, password, App.getDeviceId_2()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> {
                    compositeDisposable.add(d);
                    // The waiter is shown on subscribe; onAuthorization hides it on success, and
                    // the failure branches hide it explicitly.
                    showWaiter();
                }) .subscribe(loginResponse -> {
                        if (loginResponse.isSuccess()) {
                            // The typed login is used as the display name, and the avatar is null.
                            onAuthorization(loginResponse, login, null);
                        } else {
                            hideWaiter();
                            onLoginError(LoginProvider.AxxonNet);
                        }
                    }, e -> {
                        Timber.e(e);
                        hideWaiter();
                        onLoginError(LoginProvider.AxxonNet);
                    }
                );
    }

    @OnClick(R.id.btnLoginGP)
    public void onBtnLoginGPclick() {
        // Shows the waiter before the Google activity opens; it is hidden when the result reaches
        // onAuthorization or onLoginError.
        showWaiter();
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(App.getInstance().getGoogleApiClient()), RC_SIGN_IN);
    }

    @OnClick(R.id.btnLoginVK)
    public void onBtnLoginVkClick() {
        // No waiter is shown here, but every path in vkCallback ends in onAuthorization or
        // onLoginError, and both call hideWaiter.
        startVkAuthActivity();
    }

    @OnClick(R.id.btnLoginFB)
    public void onBtnLoginFBclick() {
        showWaiter();
        // Reuses a Facebook token that is already cached, with no UI. Otherwise the code-created
        // button starts the Facebook login, and its callback calls handleSignInResultFB.
        if (AccessToken.getCurrentAccessToken() != null) {
            handleSignInResultFB(AccessToken.getCurrentAccessToken());
        } else {
            btnFacebookLogin.callOnClick();
        }
    }

    @SuppressLint("CheckResult")
    @OnClick(R.id.btnLogout)
    public void onBtnLogoutclick() {
        // Sends the stored push token with the logout request, or "" if none was saved.
        String pushToken = App.getInstance().getPreferences().load("push_token", "");
        App.getCloudClient().user().logout(pushToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe((aBoolean, throwable) -> {
                    // Empties the stored cloud server list. onAuthorization(null, null, null) then
                    // saves the Unknown provider with a null name and avatar and shows the sign-in
                    // panel.
                    App.getDB().setCloudServers(Collections.emptyList());
                    onAuthorization(null, null, null);
                    if (throwable != null)
                        Timber.e(throwable);
                });
    }

    @OnClick(R.id.btnGet)
    public void onBtnGetclick() {
        // Reads the value under key and only logs it; nothing is shown to the user.
        App.getCloudClient().storage().get(key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(storageValue -> Timber.d("get value" + storageValue.toString()),
                        throwable -> Timber.e(throwable));
    }

    @OnClick(R.id.btnPut)
    public void onBtnPutclick() {
        // Gives the cloud client an empty access token together with the saved refresh token, then
        // runs the authorisation check and shows the result in a snackbar.
        App.getCloudClient().setTokens("", App.getInstance().getPreferences().load("prefAxxonCloudRefreshToken", ""));
        App.getCloudClient().checkAuthorisation()
            .subscribe(success -> {
                Snackbar.make(getView(), success ? "tokens successfully updated" : "error, tokens not updated", Snackbar.LENGTH_LONG).show();
                Timber.d("result %b", success);
            }, throwable -> Timber.e(throwable));
    }

    @OnClick(R.id.btnRemove)
    public void onBtnRemoveclick() {
        // Deletes the value under key and logs the server's answer.
        App.getCloudClient().storage().del(key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> Timber.d("del value" + value.toString()),
                        throwable -> Timber.e(throwable));
    }

    @OnClick(R.id.btnRegister)
    public void onBtnRegisterclick() {
        // Only posts the event; the host that receives ShowRegisterFragmentEvent does the
        // navigation.
        postEvent(new ShowRegisterFragmentEvent());
    }

    @OnClick(R.id.btnClearFields)
    public void onBtnClearFields() {
        etLogin.setText("");
        etPassword.setText("");
    }

    @OnClick(R.id.btnEditCloudServerUrl)
    public void onBtnEditCloudServerUrl() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        // Opens settings on the DEBUG page, passed as an enum ordinal. onResume shows the cloud
        // URL again when the user comes back.
        intent.putExtra("ARG_PAGE", SettingsActivity.Page.DEBUG.ordinal());
        startActivity(intent);
    }

    /**************************** CLOUD LOGIN GP *********************************************************/
    private void handleSignInResultGP(GoogleSignInResult result) {
        // A cancelled or failed Google sign-in goes straight to onLoginError without calling the
        // cloud.
        if (result.isSuccess()) {
            Timber.i("User passed Authorization GP");
            // The work runs on the io scheduler because GoogleAuthUtil.getToken blocks and may not
            // be called on the main thread.
            Single.just(result)
                    .subscribeOn(Schedulers.io())
                    .flatMap(googleSignInResult -> {
                        LoginDataGp data = new LoginDataGp();

                        data.clientId = App.getDeviceId_2();
                        result.getSignInAccount().getId();
                        // Exchanges the signed-in account for an OAuth2 token with the email and
                        // profile scopes. Any exception thrown here reaches the error consumer
                        // and, unless it is a LoginException, is reported against the cloud
                        // provider.
                        data.accessToken = GoogleAuthUtil.getToken(getContext(),
                                googleSignInResult.getSignInAccount().getAccount(),
                                "oauth2:email profile");
                        data.locale = Locale.getDefault().toString();

                        return App.getCloudClient().user().loginGp(data);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> compositeDisposable.add(d))
                    .subscribe(loginResponse -> {
                        if (loginResponse.isSuccess()) {
                            // The Android Account name becomes the display name; the photo URL may
                            // be null, in which case a null avatar is passed.
                            String name = result.getSignInAccount().getAccount().name;
                            Uri avatar = result.getSignInAccount().getPhotoUrl();
                            onAuthorization(loginResponse, name, avatar != null ? avatar.toString() : null);
                        } else {
                            onLoginError(LoginProvider.Google);
                        }
                    }, e -> {
                        Timber.e(e);
                        if (e instanceof LoginException) {
                            onLoginError(LoginProvider.Google);
                        } else {
                            onLoginError(LoginProvider.AxxonNet);
                        }
                    });
        } else {
            Timber.i("User didn't pass Authorization GP");
            onLoginError(LoginProvider.Google);
        }
    }

    /**************************** CLOUD LOGIN VK *********************************************************/
    private void startVkAuthActivity() {
        // Builds the VK service activity intent by hand, passing the action, the offline and email
        // scopes, and the custom-initialise flag as extras. The request code comes from
        // VKServiceType, so VKSdk.onActivityResult recognises the result.
        Intent startVKAuth = new Intent(getActivity(), VKServiceActivity.class);
        startVKAuth.putExtra("arg1", "Authorization");

        ArrayList<String> scope = new ArrayList<>();
        scope.add("offline");
        scope.add("email");
        startVKAuth.putStringArrayListExtra("arg2", scope);

        startVKAuth.putExtra("arg4", VKSdk.isCustomInitialize());

        startActivityForResult(startVKAuth, VKServiceActivity.VKServiceType.Authorization.getOuterCode());
    }

    /**************************** CLOUD LOGIN FB *********************************************************/
    private static class FbData {
        /**
         * Fields default to "", so an email missing from the Graph response leaves email empty
         * instead of null.
         */
        FbData() {}
        String token = "";
        String userId = "";
        String email = "";
    }

    /**
     * Each subscription creates a new callback manager and button, replacing the fields, and emits
     * FbData once the Graph "me" request returns. A cancel becomes a
     * RuntimeException("cancelled").
     */
    private Single<FbData> LoginFB() {
        return Single.create( emitter -> {
            fbCallbackManager = CallbackManager.Factory.create();
            btnFacebookLogin = new LoginButton(getContext());
            btnFacebookLogin.setFragment(this);
            btnFacebookLogin.setReadPermissions("public_profile", "email");
            btnFacebookLogin.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Timber.d("facebookLogin onSuccess. AccessToken is %s", loginResult.getAccessToken());
                    FbData data = new FbData();
                    data.token = loginResult.getAccessToken().getToken();
                    data.userId = loginResult.getAccessToken().getUserId();
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            (object, response) -> {
                                try {
                                    // If the response has no email, getString throws JSONException
                                    // and the data is emitted anyway, with an empty email.
                                    data.email = object.getString("email");
                                    emitter.onSuccess(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    emitter.onSuccess(data);
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email,gender,birthday");
                    request.setParameters(parameters);
                    // executeAndWait blocks the calling thread until the Graph callback has run,
                    // so the emitter has fired by the time onSuccess returns.
                    request.executeAndWait();
                }
                @Override
                public void onCancel() {
                    Timber.d("facebookLogin onCancel");
                    emitter.onError(new RuntimeException("cancelled"));
                }
                @Override
                public void onError(FacebookException exception) {
                    Timber.e(exception,"facebookLogin onLoginError");
                    emitter.onError(exception);
                }
            });
        });
    }

    private Single<String> getFbEmail(AccessToken token) {
        return Single.create( emitter -> {

            GraphRequest request = GraphRequest.newMeRequest(token,
                    (object, response) -> {
                        try {
                            object.getString("email");
                        } catch (JSONException e) {
                            Timber.e(e, "error getting fb email");
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender,birthday");
            request.setParameters(parameters);
            request.executeAsync();
        });
    }

    /**
     * A success goes on to the cloud login, a cancel is only logged, and an error is reported
     * against Facebook.
     */
    private void initFacebookButton() {
        fbCallbackManager = CallbackManager.Factory.create();
        btnFacebookLogin = new LoginButton(getContext());
        btnFacebookLogin.setFragment(this);
        btnFacebookLogin.setReadPermissions("public_profile", "email");
        btnFacebookLogin.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.d("facebookLogin onSuccess");
                handleSignInResultFB(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                Timber.d("facebookLogin onCancel");
            }
            @Override
            public void onError(FacebookException exception) {
                Timber.e(exception, "facebookLogin onLoginError");
                onLoginError(LoginProvider.Facebook);
            }
        });
    }

    private void handleSignInResultFB(AccessToken accessToken) {
        // Sends the Facebook token with the device id and the default locale string.
        App.getCloudClient().user().loginFb(accessToken.getToken(), App.getDeviceId_2(), Locale.getDefault().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe(loginResponse -> {
                    if (loginResponse.isSuccess()) {
                        // Name and 200x200 picture URI are taken from the Facebook SDK's current
                        // profile.
                        String name = Profile.getCurrentProfile().getName();
                        Uri avatar = Profile.getCurrentProfile().getProfilePictureUri(200, 200);
                        onAuthorization(loginResponse, name,  avatar != null ? avatar.toString() : null);
                    } else {
                        onLoginError(LoginProvider.Facebook);
                    }
                }, e -> {
                    Timber.e(e);
                    // A LoginException blames Facebook; any other error is reported against the
                    // cloud provider.
                    if (e instanceof LoginException) {
                        onLoginError(LoginProvider.Facebook);
                    } else {
                        onLoginError(LoginProvider.AxxonNet);
                    }
                });
    }

    private void showWaiter() {
        loginWaiterDialog.show();
    }

    private void hideWaiter() {
        loginWaiterDialog.hide();
    }

    /**
     * Common end point for every successful login and for logout. For logout, a null response
     * saves LoginProvider.Unknown with a null name and avatar, and authorized comes out false. The
     * provider is saved by ordinal, so reordering LoginProvider constants would change what saved
     * values mean.
     */
    private void onAuthorization(LoginResponse response, String name, String avatar) {
        hideWaiter();

        LoginProvider provider = response != null ? response.getLoginProvider() : LoginProvider.Unknown;
        StorageInterface p = App.getInstance().getPreferences();
        p.save("prefAxxonCloudLoginProvider", provider.ordinal());
        p.save("prefAxxonCloudUsername", name);
        p.save("prefAxxonCloudAvatar", avatar);

        // updateInterface reads these values back from the cloud client to fill in the user panel.
        App.getCloudClient().setUsername(name);
        App.getCloudClient().setAvatarUrl(avatar);

        boolean authorized = response != null && response.isSuccess();
        updateInterface(authorized);
        if (authorized) {
            // The sync runs only after a successful login; its result is only logged, and this
            // subscription is not added to compositeDisposable.
            CloudSyncManager.getInstance().syncServerList().subscribe(synced -> Timber.d("server list synced: %b", synced), Timber::e);
        }
    }

    /**
     * Shows exactly one of the sign-in and user-info panels; the provider is read from the cloud
     * client, not from preferences.
     */
    private void updateInterface(boolean isAuthorized) {
        layAuthorisation.setVisibility(isAuthorized ? View.GONE : View.VISIBLE);
        layUserInfo.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);

        if (isAuthorized) {
            tvUserName.setText(App.getCloudClient().getUsername());
            // The AxxonNet provider gets the built-in image and a message naming only the cloud.
            // Other providers load their avatar URL with Picasso, which uses the same image as
            // placeholder and on error, and the message also names the provider through toString.
            if (App.getCloudClient().getLoginProvider().equals(LoginProvider.AxxonNet)) {
                ivAvatar.setImageResource(R.drawable.axxon_cloud);
                tvLoginMethod.setText(Phrase.from(getString(R.string.loggin_message))
                        .put("cloud", getString(R.string.cloud_name))
                        .format()
                        .toString());
            } else {
                Picasso.get().load(App.getCloudClient().getAvatarUrl())
                        .placeholder(R.drawable.axxon_cloud)
                        .error(R.drawable.axxon_cloud)
                        .into(ivAvatar);
                tvLoginMethod.setText(Phrase.from(getString(R.string.loggin_message_vs_privider))
                        .put("provider", App.getCloudClient().getLoginProvider().toString())
                        .put("cloud", getString(R.string.cloud_name))
                        .format()
                        .toString());
            }
        } else {
            setTestLoginPassword();
        }
    }

    /**
     * On every login failure this hides the waiter, calls the user API's no-argument logout, and
     * shows an error naming the provider.
     */
    protected void onLoginError(LoginProvider provider) {
        hideWaiter();
        App.getCloudClient().user().logout();

        // name() returns the constant's own name, so LoginProvider.VKontakte fills the causer
        // placeholder with "VKontakte".
        showError(Phrase.from(getString(R.string.loggin_error_message))
                .put("causer", provider.name())
                .format()
                .toString());
    }

    private void setTestLoginPassword() {
    }
}
