/*
 * Sends a password-reset request for the typed email and reports the answer in a dialog. A tap
 * hides the keyboard, shows a loading dialog, disables the button and calls
 * AUser.forgetPasswordWithEmail. Success offers a Sign in button that goes to the log-in screen;
 * failure shows a message chosen by the error code. The back and close icons both take the same
 * action to the log-in screen.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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

public class ForgotPasswordFragment extends Fragment {

    private FragmentManager manager;
    private FragmentTransaction transaction;

    // Views components
    private TextInputLayout forgotPasswordEmailTextInput;
    private Button forgotPasswordBtn;
    private LoadingDialog loadingDialog;
    /**
     * Fetched when the view is created; every send tap uses this same instance.
     */
    private AUser currentUser;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading dialog is created once per fragment instance and reused if the view is
        // created again.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        setTittleView(view);
        forgotPasswordBtn = (Button) view.findViewById(R.id.forgot_password_send_button);
        forgotPasswordEmailTextInput = (TextInputLayout) view.findViewById(R.id.forgot_password_email_textinput);
        currentUser = AUser.currentUser(getContext());

        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                loadingDialog.show();
                // Disabled until a callback runs, so repeated taps cannot send duplicate requests.
                // Both callbacks enable it again while the screen is shown.
                forgotPasswordBtn.setEnabled(false);
                // The email text is sent exactly as typed, without trimming, so an empty field is
                // sent as an empty string.
                currentUser.forgetPasswordWithEmail(forgotPasswordEmailTextInput.getEditText().getText().toString(), new AUser.ApiListener() {
                    @Override
                    public void onSuccess() {
                        // A screen the user left while the request ran takes no answer.
                        if (!isAdded()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        // Sign in finds the NavController through the button's view and moves to
                        // the log-in screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage(R.string.fp_send_message).setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Navigation.findNavController(forgotPasswordBtn).navigate(R.id.action_forgotPasswordFragment_to_logInFragment);
                            }
                        });
                        builder.show();
                        forgotPasswordBtn.setEnabled(true);
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        if (!isAdded()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        String showMessage = "";
                        // Code "2" gets a localized message; any other code shows the message text
                        // the failure callback received.
                        switch (code) {
                            case "2":
                                showMessage = getString(R.string.fp_error2_message);
                                break;
                            default:
                                showMessage = message;
                                break;
                        }
                        new AlertDialog.Builder(getContext()).setTitle(R.string.forgot_password).setMessage(showMessage).setPositiveButton(getString(R.string.close), null).show();
                        forgotPasswordBtn.setEnabled(true);
                    }
                });
            }
        });
        // Hides the keyboard when the screen opens; hideKeyBoard needs getView(), which is already
        // set by this point.
        hideKeyBoard();
    }

    /**
     * Hides the soft keyboard for this fragment's window; it needs the activity and the view.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The back and close icons both use the same navigation action to the log-in screen.
     */
    private void setTittleView(@NonNull View view) {
        TextView tittleTv = (TextView) view.findViewById(R.id.tv_title);
        ImageView imgBack = (ImageView) view.findViewById(R.id.btn_back);
        ImageView imgClose = (ImageView) view.findViewById(R.id.btn_cancel);

        tittleTv.setText(R.string.forgot_password);
        imgBack.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_forgotPasswordFragment_to_logInFragment));
        imgClose.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_forgotPasswordFragment_to_logInFragment));
    }
}
