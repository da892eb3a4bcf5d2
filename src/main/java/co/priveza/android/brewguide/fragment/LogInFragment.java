/*
 * Log-in screen backed by AUser and Parse. A tap on the log-in button first passes the
 * storage-permission check in LogInFragmentPermissionsDispatcher; only when both permissions are
 * held does loadingUserPhoto show the loading dialog and call logIn. On success logIn registers
 * the installation for push on the user's id channel and a public channel, looks the user up in
 * BrewguideUser to set the creator flag, and then navigates to the get-started screen; on failure
 * it shows the server's description in a dialog. The views, dialog and currentUser fields are set
 * in onViewCreated and read later by those callbacks.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.Util;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LogInFragment extends Fragment {

    /**
     * Log tag; used when the BrewguideUser lookup fails.
     */
    private String TAG = LogInFragment.class.getSimpleName();
    private TextInputEditText emailText;
    private TextInputEditText passwordText;
    private LoadingDialog loadingDialog;
    private Button logInBtn;
    /**
     * Taken once in onViewCreated from AUser.currentUser and reused for every log-in attempt on
     * this view.
     */
    private AUser currentUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTittleView(view);
        // Created before the click listener is set, so loadingUserPhoto and the logIn callbacks
        // always find a dialog to show and dismiss.
        loadingDialog = new LoadingDialog(getContext());
        emailText = (TextInputEditText) view.findViewById(R.id.email_text);
        passwordText = (TextInputEditText) view.findViewById(R.id.password_text);
        currentUser = AUser.currentUser(getContext());
        logInBtn = (Button) view.findViewById(R.id.log_in_button);
        view.findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not log in directly: the dispatcher checks READ and WRITE_EXTERNAL_STORAGE
                // first and calls loadingUserPhoto only when both are granted, possibly after a
                // rationale dialog and a system prompt.
                LogInFragmentPermissionsDispatcher.loadingUserPhotoWithPermissionCheck(LogInFragment.this);
            }
        });
        view.findViewById(R.id.forgot_password_textview).setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_forgotPasswordFragment)
        );
        view.findViewById(R.id.sign_up_textview).setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_signUpFragment)
        );

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @NeedsPermission({android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void loadingUserPhoto() {
        loadingDialog.show();
        logIn(currentUser,getView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding a grant from the system prompt would never reach
        // loadingUserPhoto, and the tap would do nothing.
        LogInFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(value = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onShowRationale(final PermissionRequest request) {
        new AlertDialog.Builder(getContext())
                .setMessage("Not allowed「" + getString(R.string.app_name) + "」write external storage,「" + getString(R.string.app_name) + "」can't work.\nReset permissions?")
                .setPositiveButton("Reset permissions", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sets the shared title bar to the log-in title and shows both back and cancel, which lead to
     * the same launch-screen action.
     */
    private void setTittleView(@NonNull View view) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btn_cancel);
        tvTitle.setText(R.string.log_in);
        btnBack.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_launchFragment));
        btnCancel.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_logInFragment_to_launchFragment));
    }

    /**
     * The button stays disabled until the call ends, so repeated taps cannot start parallel
     * log-ins. Every exit path re-enables it and dismisses the loading dialog, unless the screen
     * is gone by then.
     */
    private void logIn(AUser aUser, final View view) {
        logInBtn.setEnabled(false);
        aUser.loginWithEmail(emailText.getText().toString(), passwordText.getText().toString(), new AUser.ApiListener() {
            @Override
            public void onSuccess() {
                // A screen the user left while the request ran takes no answer.
                if (!isAdded()) {
                    return;
                }
                // Built here, after the login succeeded, and captured by the query callback below,
                // which compares against it and writes the creator flag to it.
                final AccountPreference accountPreference = new AccountPreference(getContext());
                Util.setFabricLog(getContext());
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // Installation channels are the user's id plus "public", matching the two push
                // subscriptions below.
                List<String> channelArray = new ArrayList<>();
                channelArray.add(accountPreference.getUserId());
                channelArray.add("public");
                installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                installation.put("channels", channelArray);
                // Saving and subscribing run in the background and are not awaited; the
                // BrewguideUser query starts right away.
                installation.saveInBackground();
                ParsePush.subscribeInBackground(accountPreference.getUserId());
                ParsePush.subscribeInBackground("public");
                // Only userId is fetched, of the rows with the stored id. A matching row marks the
                // account as a brew guide creator with "1".
                ParseQuery<ParseObject> query = ParseQuery.getQuery("BrewguideUser");
                query.whereEqualTo("userId", accountPreference.get("userid"));
                query.selectKeys(Arrays.asList("userId"));
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // No matching rows, or an error, leave the creator flag as it was; one
                            // match is enough to set it, and further matches only set it again.
                            for (ParseObject item : objects) {
                                String userId = item.getString("userId");
                                if (userId.equals(accountPreference.get("userid"))) {
                                    accountPreference.setBrewGuideCreator("1");
                                }
                            }
                        } else {
                            Log.e(TAG, "Error " + e);
                        }
                        // The flag is written before this check, so it is kept even if the user
                        // left the screen during the query; the UI steps below need an attached
                        // fragment.
                        if (!isAdded()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        // Navigation uses the view passed into logIn, so the NavController is
                        // found from it even though this callback runs later.
                        Navigation.findNavController(view).navigate(R.id.action_logInFragment_to_getStartedFragment);
                        logInBtn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailed(String error, String description) {
                // Same guard as onSuccess: once detached, getContext() can be null, so no dialog
                // is built.
                if (!isAdded()) {
                    return;
                }
                // Only description reaches the user; the dialog's dismiss button just closes it.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error)
                        .setMessage(description)
                        .setPositiveButton(R.string.dismiss, null)
                        .show();
                logInBtn.setEnabled(true);
                loadingDialog.dismiss();
            }
        });
    }

}
