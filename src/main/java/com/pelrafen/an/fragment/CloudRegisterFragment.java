/*
 * Shows a registration form with email and password fields, checks the input locally and sends it
 * to the cloud user service. onCreateView binds the views and click handlers through ButterKnife
 * and stores the unbinder in the inherited field. The register button reuses the btnLogin layout
 * ID and is relabelled in onViewCreated. That step must come after binding, because btnAuth is
 * null until then.
 */
package com.pelrafen.an.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class CloudRegisterFragment extends BaseFragment {

    /**
     * ButterKnife fills these fields when onCreateView binds the layout. They are null before that
     * and after unbinding.
     */
    @BindView(R.id.etLoginWrapper)
    TextInputLayout etLoginWrapper;
    @BindView(R.id.etLogin)
    TextInputEditText etLogin;
    @BindView(R.id.etPasswordWrapper)
    TextInputLayout etPasswordWrapper;
    @BindView(R.id.etPassword)
    TextInputEditText etPassword;
    @BindView(R.id.btnLogin)
    Button btnAuth;
    @BindView(R.id.btnClearFields)
    ImageButton btnClearFields;


    /**
     * Reports the screen to analytics as soon as the instance is built, before it is attached or
     * displayed.
     */
    public static CloudRegisterFragment newInstance() {
        CloudRegisterFragment fragment = new CloudRegisterFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu, though no menu callbacks are defined
        // in this class.
        setHasOptionsMenu(true);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.register);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_register, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's button carries the login ID, so its label is replaced with the register
        // text here.
        btnAuth.setText(R.string.register);
    }

    @OnClick(R.id.btnClearFields)
    public void onBtnClearFields() {
        etLogin.setText("");
        etPassword.setText("");
    }

    /**
     * Validation stops at the first failure, so a bad email hides a short-password error until the
     * email is fixed. A password of 5 characters is rejected and one of 6 is accepted. On success
     * the result is only logged; a failure shows its message.
     */
    @OnClick(R.id.btnLogin)
    public void onBtnLoginClick() {
        if(!isValidEmail(etLogin.getText())) {
            // The error goes on the edit field itself, not on its TextInputLayout wrapper. The
            // null icon argument means no error icon is drawn.
            etLogin.setError(getString(R.string.invalid_email), null);
            Timber.e("Cloud register: invalid email");
            return;
        }
        if(etPassword.getText().length() < 6) {
            etPassword.setError(getString(R.string.password_too_short), null);
            Timber.e("Cloud register: password is too short");
            return;
        }
        // Both values are sent as plain strings. observeOn moves the success and error callbacks,
        // including showError, onto the main thread.
        App.getCloudClient().user().register(etLogin.getText().toString(),etPassword.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginResponse -> {
                            Timber.d(loginResponse.toString());
                        },
                        e -> {
                            Timber.e(e);
                            showError(e);
                        });
    }

    /**
     * Method to check validity of an email address
     *
     * @param target CharSequence to check for email
     * @return true if email is valid, false if not
     */
    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void setTestLoginPassword() {
        etLogin.setText("tester@mail.example");
        etPassword.setText("PASSWORD_PLACEHOLDER");
    }

}
