/*
 * Lets the user type the scale's hello message, send it, or remove it, and then posts
 * OnCustomizeCompleteEvent to continue. The text watcher in onViewCreated rejects any ")" that
 * does not follow ":" and any ":" that is followed by something other than ")". Pressing next
 * stores the text on the shared Brewguide.brewguideUploader and posts a sync command. The
 * completion event then waits for an upload progress event that reports exactly 100, while an
 * empty message or the remove action posts it at once.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.BrewguideCommandEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen for the scale's hello message. It listens on the default EventBus from view creation or
 * onStart until onStop, so upload progress is only seen while this screen is shown.
 */
public class PersonalizationSettingMessageFragment extends Fragment {

    /**
     * Views looked up in onViewCreated; they are null before it runs.
     */
    ImageButton btn_back_hello;
    Button btn_next_hello;
    TextInputEditText fieldHello;
    TextInputLayout layoutMessage;
    ConstraintLayout layout_progress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        return inflater.inflate(R.layout.fragment_personalization_setting_message, container, false);
    }

    @Subscribe
    public void onEvent(final PearlSUploadProgressEvent event) {
        Log.v("PearlSUploadProgressEvent", "Progress "+event.progress );
        // Only the exact value 100 finishes. A report of 99 or anything above 100 posts nothing
        // and leaves the progress layout showing.
        if(event.progress == 100) {

            EventBus.getDefault().post(new OnCustomizeCompleteEvent());
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // onCreateView registered already, unless onStop came since.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("Peraonal Fragment", "Unregister event bus");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        layout_progress = (ConstraintLayout) view.findViewById(R.id.layout_progress);
        // Hidden until the next button sends a non-empty message; nothing in this class hides it
        // again.
        layout_progress.setVisibility(View.GONE);

        layoutMessage = (TextInputLayout) view.findViewById(R.id.layout_hello_message);
        fieldHello = (TextInputEditText) view.findViewById(R.id.field_hello_message);

        btn_back_hello = (ImageButton) view.findViewById(R.id.btn_back_hello);
        btn_back_hello.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        EventBus.getDefault().post(new OnPersonalizeBeepEvent());

                    }
                }
        );

        btn_next_hello = (Button) view.findViewById(R.id.btn_next_hello);

        fieldHello.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the last two characters are checked, so each rule assumes typing at the
                // end, and the cursor is forced back there below. Calling setText inside this
                // method fires the watcher again with the trimmed text, which then passes the
                // checks.
                String newCode = s.toString();

                // A lone ")" as the first character is cleared, since no colon can come before it.
                if(newCode.length() == 1) {

                    if(newCode.equals(")")) {
                        fieldHello.setText("");
                    }
                }

                // Drops a closing ")" unless the character before it is ":", so "Hi)" becomes "Hi"
                // while "Hi:)" stays.
                if(newCode.length() > 1 && newCode.substring(newCode.length()-1).equals(")") ) {

                    if( newCode.substring(newCode.length()-2,newCode.length()-1).equals(":") == false ) {

                        fieldHello.setText(newCode.substring(0,newCode.length()-1));
                    }
                }

                // A colon may end the text, but the next character typed must be ")": "Hi:x" shows
                // the toast and goes back to "Hi:". newCode still holds the text from before any
                // setText above, so both checks judge the same string.
                if(newCode.length() >= 2 && newCode.substring(newCode.length()-2,newCode.length()-1).equals(":")) {

                    if( newCode.substring(newCode.length()-1).equals(")") == false ) {

                        Toast.makeText(getContext(), getString(R.string.hello_message_validation), Toast.LENGTH_LONG).show();
                        fieldHello.setText(newCode.substring(0,newCode.length()-1));
                    }
                }

                // Keeps the cursor at the end after the text may have been replaced above.
                fieldHello.setSelection( fieldHello.getText().length() );
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_next_hello.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        BrewguideUploader brewguideUploader = Brewguide.brewguideUploader;
                        // The mode is set before the empty check, so it changes even when no
                        // upload follows.
                        brewguideUploader.upload_mode = BrewguideUploader.UPLOAD_MODE.upload_mode_hello;

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the keyboard using the clicked button's window token before the
                        // progress layout appears.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        if(fieldHello.getText().toString().length() > 0) {

                            layout_progress.setVisibility(View.VISIBLE);

                            // The text is stored on the uploader first, so the upload data is in
                            // place before the sync command event goes out.
                            brewguideUploader.setHelloData(fieldHello.getText().toString());

                            // prepare the upload
                            BrewguideCommandEvent command = new BrewguideCommandEvent(
                                    (short) ScaleProtocol.ECMD.new_cmd_sync_hello_s.ordinal(),
                                    (short) 5);
                            EventBus.getDefault().post(command);
                        }
                        else {
                            // An empty field skips the upload and finishes at once, without
                            // showing progress.
                            EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                        }

                    }
                }
        );

        View remove_message = view.findViewById(R.id.remove_message_textview);
        remove_message.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the hello message setting with 0, the value the mode screen sends
                        // for an unchecked switch. It then finishes without an upload and without
                        // waiting for progress.
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_hello_msg_mode, 0);
                        EventBus.getDefault().post(event);
                        EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                    }
                }
        );

    }
}
