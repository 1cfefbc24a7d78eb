/*
 * Signs a user in: reads the login and forgot-password endpoints from preferences, wires three
 * buttons and two text fields, and posts the email and password to the login endpoint through the
 * app-wide Volley queue. A reply containing "success" stores the trailing user ID under "uID" and
 * replaces the whole task with the dashboard. A reply containing "invalid" reveals the inline
 * error, while any other reply, a null reply or a network error shows the connection dialog. The
 * text watchers only recolor the login button; checkValidation must pass before any request is
 * sent.
 */
package com.elreto.retention;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.elreto.retention.app.AppController;
import com.elreto.retention.utils.Validation;
import com.elreto.waveapp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {

    private EditText etEmail;
    private EditText etPassword;
    private TextView tvError;
    private Button btnLogin;
    private Button btnForgot;
    private Button btnNew;

    private Validation validate;

    /**
     * Both endpoints are read once in onCreate, so a preference change takes effect only when the
     * activity is recreated.
     */
    private String urlFromBase;
    private String urlForgotPass;

    /**
     * Copied from the text fields when the request is built; getParams reads these fields later,
     * when Volley builds the request body, not the EditTexts.
     */
    private String mEmail;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // The endpoints come from a different preferences file than the registration flag and user
        // ID, which live under pref_name.
        SharedPreferences mPrefsPrimary = getSharedPreferences(getString(R.string.pref_url), Context.MODE_PRIVATE);

        //set URL for Login and Forgot Password
        urlFromBase = mPrefsPrimary.getString("url_login", "https://company.example/homepage/login-app.php");
        urlForgotPass = mPrefsPrimary.getString("url_forgot_pass", "https://company.example/save-forgotpass-app.php");

        //start initialization
        initializeUI();

        //check if registered
        SharedPreferences mPrefsSecondary = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Defaults to false, so on a fresh install the register button stays visible; INVISIBLE
        // rather than GONE keeps its space in the layout.
        boolean isRegistered = mPrefsSecondary.getBoolean("isRegistered", false);

        //hide register button if registered
        if (isRegistered)
            btnNew.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_login_button_login:
                checkValidation();
                break;

            case R.id.activity_login_button_forgot:
                // The dialog gets the forgot-password endpoint and whatever is typed in the email
                // field, which may be empty.
                DialogForgotPassword dialogForgotPassword = new DialogForgotPassword(this, urlForgotPass);
                dialogForgotPassword.userEmail(etEmail.getText().toString());
                dialogForgotPassword.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams windowForgot = dialogForgotPassword.getWindow().getAttributes();
                windowForgot.gravity = Gravity.TOP | Gravity.CENTER;
                windowForgot.y = 500;
                // Only the exact LARGE size bucket keeps the 500 offset; small, normal and xlarge
                // screens get 250, overwriting the value set just above.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    windowForgot.y = 500;
                } else {
                    windowForgot.y = 250;
                }
                dialogForgotPassword.show();
                break;

            case R.id.activity_login_button_new:
                Intent iRegister = new Intent(this, RegistrationActivity.class);
                startActivity(iRegister);
                // finish removes the login screen from the back stack, so backing out of
                // registration does not return here.
                finish();
                break;
        }
    }

    private void initializeUI() {
        etEmail = (EditText) findViewById(R.id.activity_login_edittext_email);
        etPassword = (EditText) findViewById(R.id.activity_login_edittext_password);
        tvError = (TextView) findViewById(R.id.activity_login_textview_error);
        btnLogin = (Button) findViewById(R.id.activity_login_button_login);
        btnForgot = (Button) findViewById(R.id.activity_login_button_forgot);
        btnNew = (Button) findViewById(R.id.activity_login_button_new);
        btnLogin.setOnClickListener(this);
        btnForgot.setOnClickListener(this);
        btnNew.setOnClickListener(this);

        // Each watcher remembers which field it serves, though both fields end up calling
        // checkLoginFields.
        etEmail.addTextChangedListener(new MyTextWatcher(etEmail));
        etPassword.addTextChangedListener(new MyTextWatcher(etPassword));

        validate = new Validation();
    }

    //check if all fields have been filled out
    private void checkValidation() {
        // Clears a previous "invalid" message before a new attempt.
        if (tvError.isShown())
            tvError.setVisibility(View.INVISIBLE);

        // Email is checked first and the password only if email passes; the empty branches mean a
        // failing field simply stops here and no request is sent.
        if (!validate.validateLogin(etEmail)) {
        } else if (!validate.validateLogin(etPassword)) {
        } else {
            volleyLogin();
        }
    }

    private void volleyLogin() {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        // Non-cancelable, so the user cannot start a second login while one is in flight; only
        // onResponse or onErrorResponse dismiss it.
        pDialog.setCancelable(false);
        pDialog.show();

        mEmail = etEmail.getText().toString();
        mPassword = etPassword.getText().toString();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                urlFromBase, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (pDialog.isShowing())
                    pDialog.dismiss();

                Log.d("Dev", "login URL: " + urlFromBase);
                Log.d("Dev", "response: " + response);

                if (response != null) {
                    // "success" is tested before "invalid", so a reply containing both words
                    // counts as a success.
                    if (response.contains("success")) {

                        //get the User ID
                        String userID = response.substring(response.lastIndexOf(" ") + 1);

                        //save userID to shared preferences
                        String pref = getString(R.string.pref_name);
                        // The stored user ID is the text after the last space, e.g. "success 42"
                        // yields "42"; with no space lastIndexOf gives -1, so the whole reply is
                        // stored.
                        SharedPreferences mPrefs = getSharedPreferences(pref, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("uID", userID);
                        editor.apply();

                        Intent iMain = new Intent(LoginActivity.this, DashboardMain.class);
                        startActivity(iMain);
                        // finishAffinity closes this activity and those below it in the task, so
                        // back from the dashboard leaves the app instead of returning to login.
                        finishAffinity();
                    } else if (response.contains("invalid")) {
                        tvError.setVisibility(View.VISIBLE);
                    } else {
                        // Any reply text without either keyword is handled the same way as a lost
                        // connection.
                        DialogInternetConnection dialog = new DialogInternetConnection(LoginActivity.this);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
                        window.gravity = Gravity.TOP | Gravity.CENTER;
                        window.y = 500;
                        dialog.show();
                    }
                } else {
                    DialogInternetConnection dialog = new DialogInternetConnection(LoginActivity.this);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
                    window.gravity = Gravity.TOP | Gravity.CENTER;
                    window.y = 500;
                    dialog.show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DEV", "Error: " + error.getMessage());

                // hide the progress dialog
                if (pDialog.isShowing())
                    pDialog.dismiss();

                //Show no internet connection pop-up layout
                DialogInternetConnection dialog = new DialogInternetConnection(LoginActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
                window.gravity = Gravity.TOP | Gravity.CENTER;
                window.y = 500;
                dialog.show();
            }
        }) {
            // Volley calls this when building the POST body; the credentials go form-encoded as
            // one "data" field whose value is the JSON text, e.g.
            // data={"email":...,"password":...}.
            @Override
            protected Map<String, String> getParams() {

                JSONObject jsonPost = new JSONObject();
                try {
                    jsonPost.put("email", mEmail);
                    jsonPost.put("password", mPassword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("data", jsonPost.toString());

                return params;
            }
        };

        // Sends the request asynchronously; the listeners above run later, once the reply or error
        // arrives.
        AppController.getInstance().addToRequestQueue(strReq, "json_obj_req");
    }

    //set text color of  buttons based if fields have been filled
    private class MyTextWatcher implements TextWatcher {

        /**
         * The field this watcher was attached to, used only to tell the email field from the
         * password field.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, deletions included, so the button color always tracks the
            // current contents.
            switch (view.getId()) {
                case R.id.activity_login_edittext_email:
                    checkLoginFields();
                    break;

                case R.id.activity_login_edittext_password:
                    checkLoginFields();
                    break;
            }
        }
    }

    /**
     * Purely cosmetic: the login button stays clickable either way, and checkValidation decides
     * whether a request is sent.
     */
    private void checkLoginFields() {
        // Trimming makes whitespace-only input count as empty; both fields need text for full
        // white, otherwise the button gets translucent white.
        if (etPassword.getText().toString().trim().length() > 0 && etEmail.getText().toString().trim().length() > 0)
            btnLogin.setTextColor(Color.parseColor("#ffffff")); //white
        else
            btnLogin.setTextColor(Color.parseColor("#80ffffff"));
    }
}
