/*
 * Shows a form dialog for adding a server, or for editing a stored one when given its id. Saving
 * checks the name, builds a Server from the four fields, stores it and reports through a toast, a
 * bus event and analytics before closing; a bad URL keeps the form open with a message. The test
 * button builds the same Server without storing it and runs a connection check behind a
 * cancellable progress dialog. serverInfoId picks add or edit, and connectionDisposable ties the
 * running check to cancellation and view teardown.
 */
package com.pelrafen.an.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.AxxonClientBuilder;
import com.pelrafen.an.events.AddServerEvent;
import com.pelrafen.an.events.ChangeServerEvent;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.util.DialogUtils;
import com.squareup.phrase.Phrase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ServerInfoFragment extends DialogFragment {
  /**
   * Bundle key for the id of the server being edited; its presence in the arguments is what
   * switches the dialog to edit mode.
   */
  private static final String SERVER_INFO_ID = "SERVER_INFO_ID";

  @BindView(R.id.name) EditText name;
  @BindView(R.id.url) EditText url;
  @BindView(R.id.user) EditText user;
  @BindView(R.id.password) EditText password;

  /**
   * Null in add mode; set in onCreateDialog from the arguments, and then used as the id the saved
   * server keeps.
   */
  private Long serverInfoId;
  private Disposable connectionDisposable;

  public static ServerInfoFragment newInstance() {
    return new ServerInfoFragment();
  }

  public static ServerInfoFragment newInstance(@NonNull Long id) {
    ServerInfoFragment fragment = new ServerInfoFragment();
    Bundle args = new Bundle();
    args.putLong(SERVER_INFO_ID, id);
    fragment.setArguments(args);
    App.getAnalytics().screenShown(fragment);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Auto-dismiss is off so a failed check leaves the form open; each success path dismisses
    // explicitly.
    final MaterialDialog dialog = new MaterialDialog
        .Builder(getActivity())
        .title(R.string.server_add_server_dialog_title)
        .customView(R.layout.fragment_server_info, true)
        .positiveText(R.string.dialog_positive_text)
        .neutralText(R.string.button_test_connection)
        .autoDismiss(false)
        .onPositive((dialog1, which) -> {
          if (name.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.empty_server_name, Toast.LENGTH_SHORT).show();
            return;
          }

          if (this.serverInfoId == null) {
            try {
              final Server server = Server.create(name.getText().toString(), url.getText().toString(), user.getText().toString(), password.getText().toString());
              // force it unknown
              server.setId(Server.ID_UNKNOWN);
              // The message and the AddServerEvent carry the id putServer returns, not the
              // placeholder set just above.
              Long serverID = App.getDB().putServer(server);

              String message = Phrase.from(getActivity().getString(R.string.server_added_success_message))
                  .put("server_name", server.getName())
                  .put("server_id", serverID.toString())
                  .format().toString();
              Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

              App.getEventBus().post(new AddServerEvent(serverID));
              App.getAnalytics().serverChanged(server.toString(), "add");
              dialog1.dismiss();
            } catch (URISyntaxException e) {
              Timber.d(e, e.getLocalizedMessage());

              Toast.makeText(getActivity(), R.string.invalid_url_message, Toast.LENGTH_SHORT).show();
            }
          } else {
            try {
              Server server = Server.create(name.getText().toString(), url.getText().toString(), user.getText().toString(), password.getText().toString());
              // Unlike the add path, the id from the arguments is kept, and that same id goes into
              // the message and the ChangeServerEvent.
              server.setId(serverInfoId);

              App.getDB().putServer(server);

              String message = Phrase.from(getActivity().getString(R.string.server_changed_success_message))
                  .put("server_name", server.getName())
                  .put("server_id", String.valueOf(server.getId()))
                  .format().toString();
              Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

              App.getEventBus().post(new ChangeServerEvent(serverInfoId));
              App.getAnalytics().serverChanged(server.toString(), "change");
              dialog1.dismiss();
            } catch (URISyntaxException e) {
              Timber.d(e, e.getLocalizedMessage());

              Toast.makeText(getActivity(), R.string.invalid_url_message, Toast.LENGTH_SHORT).show();
            }
          }
        })
        .onNeutral((dialog1, which) -> {
          try {
            // The tested Server is never passed to the database, so testing does not save the
            // form.
            testConnection(Server.create(name.getText().toString(), url.getText().toString(), user.getText().toString(), password.getText().toString()));
          } catch (URISyntaxException e) {
            Timber.d(e, e.getLocalizedMessage());

            Toast.makeText(getActivity(), R.string.invalid_url_message, Toast.LENGTH_SHORT).show();
          }
        })
        .build();

    // Fields come from the dialog's custom view, so binding must follow build() and precede the
    // code below that uses them.
    ButterKnife.bind(this, dialog.getCustomView());
    hideKeyboard(dialog, getActivity());

    if (getArguments() != null) {
      // The id overload of newInstance always stores this key, so getLong's zero default is not
      // reached through that path.
      serverInfoId = getArguments().getLong(SERVER_INFO_ID);
      Server server = App.getDB().getServerById(serverInfoId);
      // If no stored server matches, the form stays blank with the add title, yet saving takes the
      // edit branch with that id.
      if (server != null) {
        name.setText(server.getName());
        url.setText(server.getSimpleUri().toString());
        user.setText(server.getUserInfoLogin());
        password.setText(server.getUserInfoPassword());
        dialog.setTitle(R.string.server_edit_server_dialog_title);
      }
    }
    return dialog;
  }

  public void hideKeyboard(DialogInterface dialog, Context context) {
    // Posting defers the work until the name field is attached, so its window token is valid.
    name.post(() -> {
      name.requestFocus();
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
      }
    });
  }

  public void show(FragmentActivity activity) {
    this.show(activity.getSupportFragmentManager(), "Add server");
  }

  private void testConnection(final Server server) {
    final MaterialDialog dialog = DialogUtils.showProgressDialog(
        getActivity(),
        getActivity().getString(R.string.test_connection_to),
        server.getName(),
        (dlg) -> {
          // Cancelling the progress dialog disposes the test, so neither result callback runs
          // afterwards.
          connectionDisposable.dispose();
          dlg.dismiss();
        }
    );

    AxxonClient axxonClient = new AxxonClientBuilder()
        .setServer(server)
        .setExecutor(App.getApiExecutor())
        .setClient(App.getInstance().makeOkHttpClient())
        .setUserAgent(getString(R.string.user_agent))
        .build();

    // Created on the main thread, so it posts to the main looper; the error branch needs it
    // because a timeout error is signaled on RxJava's computation scheduler, not the main one.
    final Handler handler = new Handler();
    // Work runs on the io scheduler with results delivered on the main thread; no answer within 15
    // seconds fails with a timeout, which lands in the error branch.
    connectionDisposable = axxonClient.testConnection()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .timeout(15, TimeUnit.SECONDS)
        .doOnSuccess(version -> {
          server.setServerVersion(version);
          server.updateLastSeenToNow();
          server.setFailedToConnect(null);
        })
        .subscribe(
            version -> {
              Timber.d("testConnection connected");
              String message = Phrase.from(getContext().getString(R.string.connected_to_message)).put("server_name", server.getName()).format().toString();
              Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
              dialog.dismiss();
            },
            throwable -> {
              Timber.d(throwable.getLocalizedMessage());
              // Waits 100 ms, then acts only if the user has not cancelled the progress dialog
              // meanwhile.
              handler.postDelayed(() -> {
                if (!dialog.isCancelled()) {
                  FragmentActivity activity = getActivity();
                  // The fragment may have been detached during the delay, in which case the toast
                  // is skipped but the dialog is still dismissed.
                  if (activity != null) {
                    String message = Phrase.from(activity.getString(R.string.failed_to_connect_to_message)).put("server_name", server.getName()).format().toString();
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                  }
                  try {
                    dialog.dismiss();
                  } catch (Exception e) { /* ignore */ }
                }
              }, 100L);
            }
        );
  }

  @Override
  public void onStart() {
    super.onStart();
    App.getEventBus().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    App.getEventBus().unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops a pending test when the view goes away so its callbacks do not touch a dismissed
    // dialog.
    if (connectionDisposable != null && !connectionDisposable.isDisposed()) {
      connectionDisposable.dispose();
    }
  }
}
