/*
 * Shows an about dialog. When the view is created, build details are filled into bound text views.
 * Button clicks, wired by the generated binding class, open help, the store listing, a report
 * dialog or the privacy policy. Because the layout is inflated and bound in onCreateView,
 * onViewCreated can rely on each bound field being set. Two private helpers can fetch a text off
 * the main thread and show a text in a scrollable dialog.
 */
package com.pelrafen.an.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.util.PackageUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class AboutFragment extends BaseDialogFragment {

    @BindView(R.id.tvVersion)
    TextView tvVersion;
    @BindView(R.id.tvBuildTime)
    TextView tvBuildTime;
    @BindView(R.id.tvBranch)
    TextView tvBranch;
    @BindView(R.id.btnHelp)
    Button btnHelp;
    @BindView(R.id.btnRate)
    Button btnRate;
    @BindView(R.id.btnReport)
    Button btnReport;
    @BindView(R.id.btnPrivacyPolicy)
    Button btnPrivacyPolicy;
    @BindView(R.id.tvDescryption)
    TextView tvDescryption;
    @BindView(R.id.buttonsContainer)
    View buttonsContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        // Keeps the returned Unbinder in the inherited unbinder field; the bound view fields are
        // only valid between this call and unbind.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps only the part before the first hyphen, so a string like 1.2.3-abc is displayed as
        // 1.2.3.
        String installedVersion = "2.17.0.2415-577f2c0".split("-")[0];
        // Turns a stamp of the form yyyy-MM-ddTHH:mmZ into yyyy.MM.dd HH:mm by replacing every
        // hyphen, the T and the Z.
        String buildTime = "2020-03-23T14:38Z".replace("-", ".").replace("T", " ").replace("Z", "");
        // A branch named default, compared ignoring case, shows as an empty line; any other name
        // is shown as is.
        String branch = "release".equalsIgnoreCase("default") ? "" : "release";

        tvVersion.setText(installedVersion);
        tvBuildTime.setText(String.format("%s %s", getString(R.string.build_date), buildTime));
        tvBranch.setText(branch);

        btnReport.setVisibility("axxon2".contains("axxon2") ? View.VISIBLE : View.GONE);
        btnHelp.setVisibility("axxon2".contains("axxon2") ? View.VISIBLE : View.GONE);
        // Hidden when the matching string resource is empty, since there is then no link to open
        // or text to show.
        btnPrivacyPolicy.setVisibility(getString(R.string.href_privacy_policy).isEmpty() ? View.GONE : View.VISIBLE);
        tvDescryption.setVisibility(getString(R.string.app_descryption).isEmpty() ? View.GONE : View.VISIBLE);

    }




    @OnClick(R.id.btnHelp)
    public void onBtnHelpClick() {
        // The help address is passed as the url query of a document viewer page, so the help file
        // opens in a viewer reached through the browser.
        Uri path = Uri.parse("http://docs.google.com/viewer?url=" + getString(R.string.href_help));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "text/html");
        App.getAnalytics().uiAction(this, "help button clicked");
        // If no installed app handles the view intent, the exception is swallowed and the click
        // has no effect.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    @OnClick(R.id.btnRate)
    public void onBtnRateClick() {
        App.getAnalytics().uiAction(this, "rate button clicked");
        // Opens the store page for this package name.
        PackageUtils.openAppInPlayStore(getContext(), "com.pelrafen.an");
    }

    @OnClick(R.id.btnReport)
    public void onBtnReportClick() {
        ReportDialogFragment dialog = ReportDialogFragment.newInstance();
        // Shown through the host activity's fragment manager, with the report string resource as
        // the fragment tag.
        dialog.show(getActivity().getSupportFragmentManager(),
                getString(R.string.direct_report));
    }

    @OnClick(R.id.btnPrivacyPolicy)
    public void onBtnPrivacyPolicyClick() {
        App.getAnalytics().uiAction(this, "user read privacy policy, lol))");
        String ppUrl = getString(R.string.href_privacy_policy);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ppUrl)));
    }

    /**
     * Wraps the text in a 12sp TextView; the true flag passed to customView makes the dialog place
     * it in a scroll view, so long texts can be read.
     */
    private void showPrivacyPolicyDialog(@NonNull String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        new MaterialDialog.Builder(getContext())
                .title(R.string.privacy_policy)
                .customView(view, true)
                .positiveText(getString(R.string.close))
                .build()
                .show();
    }


    /**
     * Returns a cold Observable: nothing is fetched until it is subscribed, and the blocking read
     * then runs on the IO scheduler.
     */
    private Observable<String> downloadText(@NonNull String url) {
        return Observable.create(
                (ObservableEmitter<String> e) -> {
                    try {
                        URL oracle = new URL(url);
                        BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));
                        StringBuilder builder = new StringBuilder();
                        String inputLine;
                        // readLine drops line terminators and the lines are appended back to back,
                        // so real line breaks vanish; only escaped \n sequences become breaks
                        // below. For example, the lines "a\nb" and "c" give a, a newline, then bc.
                        while ((inputLine = in.readLine()) != null)
                            builder.append(inputLine);
                        in.close();

                        e.onNext(builder.toString().replace("\\n", "\n"));
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        e.onError(exception);
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
