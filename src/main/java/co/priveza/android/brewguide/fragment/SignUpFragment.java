/*
 * Sign-up form that checks the password locally, registers the user through AUser, and then moves
 * on to the get-started screen. The button is disabled while a request runs and enabled again in
 * both callbacks. Both callbacks return early once the fragment is no longer added. The display
 * name sent is the last name, a space, then the first name. The back and cancel buttons in the
 * title bar both go to the launch screen.
 */
package co.priveza.android.brewguide.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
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

public class SignUpFragment extends Fragment {

    private Button signUpBtn;
    private TextInputLayout passwordText,emailText,firstNmaeText,lastNameText;
    /**
     * Fetched in onViewCreated and used only for the registration call.
     */
    private AUser currentUser;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Title bar
        setTittleView(view);

        // Text View integration
        final TextView privezaPrivacyPolicy = (TextView) view.findViewById(R.id.priveza_privacy_policy_textview);

        //Input TextInputLayout integration
        passwordText = (TextInputLayout) view.findViewById(R.id.password_textinput);
        emailText = (TextInputLayout) view.findViewById(R.id.email_textinput);
        firstNmaeText = (TextInputLayout) view.findViewById(R.id.first_name_textinput);
        lastNameText = (TextInputLayout) view.findViewById(R.id.last_name_textinput);

        //Button integration
        signUpBtn = (Button) view.findViewById(R.id.sign_up_btn);

        //Start to click actionable URL in textView
        privezaPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // AUser instance
        currentUser = AUser.currentUser(getContext());


        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing is sent when attemptSignUp fails; its alert has already told the user
                // why.
                if(attemptSignUp()){
                    // Disabled before the call, so a second tap cannot send a duplicate
                    // registration while the first is pending.
                    signUpBtn.setEnabled(false);
                    // Example of the name argument: last "Doe" and first "Jane" give "Doe Jane";
                    // two empty fields give a single space.
                    currentUser.registerWithEmail(
                            emailText.getEditText().getText().toString(),
                            passwordText.getEditText().getText().toString(),
                            lastNameText.getEditText().getText().toString()+" "+
                                    firstNmaeText.getEditText().getText().toString(),
                            new AUser.ApiListener() {
                        @Override
                        public void onSuccess() {
                            // A screen the user left while the request ran takes no answer.
                            if (!isAdded()) {
                                return;
                            }
                            // Navigation goes through the tapped button's view, so it uses that
                            // view's NavController. The button is enabled again only after
                            // navigating.
                            Navigation.findNavController(v).navigate(R.id.action_signUpFragment_to_getStartedFragment);
                            signUpBtn.setEnabled(true);
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            // Same guard as in onSuccess, because getString and the dialog need an
                            // attached fragment.
                            if (!isAdded()) {
                                return;
                            }
                            switch (errorCode){
                                // Code "3" gets the app's own message. Any other code shows the
                                // message passed in, unchanged.
                                case "3" :
                                    errorMessage = getString(R.string.su_error3_message);
                                    break;
                            }
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errorMessage)
                                    .setPositiveButton(getString(R.string.dismiss),null)
                                    .show();

                            signUpBtn.setEnabled(true);
                        }
                    });
                }
            }
        });
        // Hides any open soft keyboard when the form appears, using this view's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }
    private void setTittleView(@NonNull View view){
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btn_cancel);

        //action on original title
        tvTitle.setText(R.string.sign_up);

        //back and cancel buttons
        btnBack.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        // Back and cancel use the same navigation action, so they behave the same.
        btnBack.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_signUpFragment_to_launchFragment));
        btnCancel.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_signUpFragment_to_launchFragment));
    }

    /**
     * Only the password is checked here; email and names go to registerWithEmail exactly as typed.
     */
    private Boolean attemptSignUp(){
        Boolean result = true;

        // check password
        if(!AUser.isPasswordValid(passwordText.getEditText().getText().toString())){
            // The error is shown both on the field and in an alert.
            passwordText.setError(getString(R.string.su_attempt_error));
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.su_attempt_tittle))
                    .setMessage(getString(R.string.su_attempt_error_message))
                    .setPositiveButton(getString(R.string.try_again),null)
                    .show();
            // Flips true to false. It runs at most once, so an invalid password always returns
            // false.
            result = !result;
        }else{
            // Clears any error left on the field from an earlier failed attempt.
            passwordText.setError(null);
        }

        return result;
    }
}
