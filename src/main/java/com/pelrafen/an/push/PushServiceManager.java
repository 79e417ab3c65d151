/*
 * Manages this device's FCM token and its registration with the current server. obtentFCMtoken
 * fetches the token asynchronously and stores it under push_token. Both branches of
 * onReceivePushesSettingChanged depend on that stored token: switching pushes on registers data
 * built from it, and switching them off unregisters it. Play services must be available before a
 * token is requested.
 */
package com.pelrafen.an.push;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.PushRegistrationData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import timber.log.Timber;

public class PushServiceManager {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 4;

    /**
     * The token arrives later through the success listener; until then push_token keeps its
     * previous value, and if that is empty the settings handler fails with an error.
     */
    public static void obtentFCMtoken(Activity activity) {
        if (!checkPlayServices(activity)) return;
        Task<InstanceIdResult> instanceIdResult = FirebaseInstanceId.getInstance().getInstanceId();
        instanceIdResult.addOnSuccessListener(result -> {
            String token = result.getToken();
            App.getInstance().getPreferences().save("push_token", token);
            Timber.d("FCM Token: " + token);
        });
        instanceIdResult.addOnFailureListener(e ->
                Timber.e(e, "Failed to complete FCM token refresh"));
    }

    /**
     * обработчик переключения чекбокса с настройкой "receive_pushes"
     * если включено, регистрирует себя на сервере со своим FCMтокеном
     * если выключено - удаляет регистрацию на сервере с сохранённым FCMтокеном
     * @return Single с true, если регистрация удалась, Single с false, если удаление
     */
    public static Single<Boolean> onReceivePushesSettingChanged(Context context, boolean pushSettingAfterClick) {
        // Both branches fail before any request when there is no client or no stored token.
        if(!App.hasClient()) return Single.error(new IllegalStateException("no client"));
        if (pushSettingAfterClick) {
            PushRegistrationData pushRegistrationData = makePushRegistrationData();
            if(pushRegistrationData == null) {
                return Single.error(new IllegalStateException("cant make PushRegistrationData"));
            }
            // observeOn comes before doOnError so that the toast is shown on the main thread;
            // unregister errors are only logged.
            return App.getClient().pushes().register(pushRegistrationData)
                    .map(o -> true)//неважно что придет, главное - без ошибки HTTP
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(o -> Timber.d("success registerToReceivePushes"))
                    .doOnError(throwable -> Toast.makeText(context, R.string.registerPushesError, Toast.LENGTH_SHORT).show());
        } else {
            String pushToken = App.getInstance().getPreferences().load("push_token", "");
            if(pushToken.isEmpty()) return Single.error(new IllegalStateException("empty PushToken"));
            return App.getClient().pushes().unregister(pushToken)
                    .map(o -> false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(o -> Timber.d("success unregisterToReceivePushes"))
                    .doOnError(throwable -> Timber.e(throwable, "error on unregisterToReceivePushes"));
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Returns false for any non-success code. A dialog is shown only when the user can resolve
        // the problem, and it uses request code 4 for the activity result.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private static PushRegistrationData makePushRegistrationData() {
        String pushToken = App.getInstance().getPreferences().load("push_token", "");
        // Returns null when there is no token or no client, and the caller turns that into an
        // error.
        if (pushToken.isEmpty()) return null;
        if(!App.hasClient()) return null;
        PushRegistrationData data = new PushRegistrationData();
        data.deviceId = pushToken;
        data.os = "Android";
        data.servername = App.getClient().serverInfo().getName();
        data.serverId = App.getClient().serverInfo().getId().toString();
        // Only the language code is sent, such as "en", and it is sent twice, once more as
        // userparam.
        data.locale = Locale.getDefault().getLanguage();
        data.userparam = data.locale;
        data.bundleId = "com.pelrafen.an";
        return data;
    }
}
