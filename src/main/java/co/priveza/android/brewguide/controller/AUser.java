package co.priveza.android.brewguide.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.model.AccountPreference;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of the account server (R.string.account_server_url): sign-up, log-in, password
 * reset, feedback and profile saves. Every call answers once on the main thread through its
 * ApiListener. A successful sign-up or log-in stores the returned profile in AccountPreference.
 */
public class AUser {

    public interface ApiListener {
        void onSuccess();

        /**
         * @param error       the server's error code, e.g. "2" (unknown email) or "3" (email taken)
         * @param description the server's message for the user
         */
        void onFailed(String error, String description);
    }

    private static AUser currentUser;

    private Context context;
    private RequestQueue requestQueue;
    private AccountPreference accountPreference;

    private AUser(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        accountPreference = new AccountPreference(context);
    }

    /**
     * One client per application; the signed-in account itself lives in AccountPreference.
     */
    public static AUser currentUser(Context context) {
        Context app = context.getApplicationContext();
        if (currentUser == null || currentUser.context != app) {
            currentUser = new AUser(app);
        }
        return currentUser;
    }

    /**
     * The rule the sign-up form checks before sending: at least 8 characters.
     */
    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= 8;
    }

    /**
     * Creates the account and signs it in.
     */
    public void registerWithEmail(String email, String password, String name, final ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            body.put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("register", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject profile) {
                accountPreference.save(profile, AccountPreference.TYPE_EMAIL);
                listener.onSuccess();
            }
        }, listener);
    }

    public void loginWithEmail(String email, String password, final ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("login", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject profile) {
                accountPreference.save(profile, AccountPreference.TYPE_EMAIL);
                // This client's preference holds the image targets, and the client lives on.
                accountPreference.updateImages(context);
                listener.onSuccess();
            }
        }, listener);
    }

    /**
     * Asks the server to mail a password reset link to a registered email.
     */
    public void forgetPasswordWithEmail(String email, final ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("forgot_password", body, success(listener), listener);
    }

    /**
     * Sends feedback as the signed-in account.
     */
    public void feedbackWithEmail(String email, String name, String feedback, final ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("usrtoken", accountPreference.getToken());
            body.put("email", email);
            body.put("name", name);
            body.put("feedback", feedback);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("feedback", body, success(listener), listener);
    }

    /**
     * Saves the display name and, with withPhoto, the picture shown in imageView (sent as a
     * base64 JPEG). The stored profile takes the new name and the photo address the server gives.
     */
    public void saveProfileAccount(final String name, boolean withPhoto, ImageView imageView, final ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("usrtoken", accountPreference.getToken());
            body.put("name", name);
            if (withPhoto) {
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                body.put("photo", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("profile", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject profile) {
                accountPreference.setName(profile.optString("name", name));
                accountPreference.updateProfile(profile);
                listener.onSuccess();
            }
        }, listener);
    }

    private Response.Listener<JSONObject> success(final ApiListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess();
            }
        };
    }

    /**
     * POSTs body to the account server. A failure reaches listener.onFailed with the server's
     * {error, description}; without an answer from the server, with "network" and Volley's message.
     */
    private void post(String path, JSONObject body, Response.Listener<JSONObject> onResponse, final ApiListener listener) {
        String url = context.getString(R.string.account_server_url) + path;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, onResponse,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse == null) {
                            listener.onFailed("network", error.toString());
                            return;
                        }
                        String text = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        try {
                            JSONObject json = new JSONObject(text);
                            listener.onFailed(json.optString("error"), json.optString("description"));
                        } catch (JSONException e) {
                            listener.onFailed(String.valueOf(error.networkResponse.statusCode), text);
                        }
                    }
                });
        // No retry: a repeated sign-up would meet its own account as "already registered".
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
