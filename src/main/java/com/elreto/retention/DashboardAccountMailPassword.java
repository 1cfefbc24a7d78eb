/*
 * Lets a signed-in user change their account email, their password, or both, and hands the
 * resulting email back to the activity that opened this screen. onCreate reads the endpoint URL
 * from preferences and the current email from the intent extras. The Save button runs
 * checkValidation, which checks each filled group of fields through Validation, stores the
 * accepted values in mEmail, mPassword and mNewPassword, and then calls volleyChangeMailPassword.
 * That method posts those values plus the stored user id as one JSON string. Its listener then
 * shows an inline error, or returns RESULT_OK with "resultEmail" and finishes; a failed or null
 * response opens the connection dialog.
 */
package com.elreto.retention;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * Acts as click listener for the Save button; although it also implements the focus listener, no
 * view is registered for focus changes.
 */
public class DashboardAccountMailPassword extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private Toolbar toolbar;
    private EditText etCurrentMail, etNewMail, etTypePassword, etCurrentPassword, etNewPassword, etConfirmPassword;
    private TextView tvErrNewMail, tvErrCurrentPassword, tvErrNewPassword, tvErrConfirmPassword, tvErrTypePassword;
    private Bundle extras;
    private Button btnSave;
    private LinearLayout llParent;
    private Validation validate;
    /**
     * Filled by checkValidation and read by getParams when the request body is built, so they must
     * be set before volleyChangeMailPassword runs; an empty string means that part is not being
     * changed.
     */
    private String mEmail, mPassword, mNewPassword;
    /**
     * Endpoint for the change request, loaded once in onCreate.
     */
    private String urlFromBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_account_mailpassword);

        //setup toolbar
        toolbar = (Toolbar)findViewById(R.id.tab_account_personal_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Email and Password ");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Expected to carry the user's current email under the key "Email".
        extras = getIntent().getExtras();

        SharedPreferences prefUrl = getSharedPreferences(getString(R.string.pref_url),MODE_PRIVATE);
        // Uses the stored "url_edit_mailpass" entry when present, otherwise the built-in default
        // address.
        urlFromBase = prefUrl.getString("url_edit_mailpass","https://portal.example/change-email-password.php");

        // Views must be bound here before etCurrentMail is filled below, and before any click can
        // reach checkValidation.
        initializeUI();
        validate = new Validation(this);
        //to set user email to etCurrentMail
        String email = extras.getString("Email");
        etCurrentMail.setText(email);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * network gives false rather than an exception.
     */
    private boolean checkInternet(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*to initialize UI*/
    private void initializeUI(){
        //inputs and button
        etCurrentMail = (EditText)findViewById(R.id.tab_account_maillpassword_edittext_currmail);
        etNewMail = (EditText)findViewById(R.id.tab_account_mailpassword_edittext_newmail);
        etCurrentPassword = (EditText)findViewById(R.id.tab_account_mailpassword_edittext_current_password);
        etNewPassword = (EditText)findViewById(R.id.tab_account_mailpassword_edittext_new_password);
        etConfirmPassword = (EditText)findViewById(R.id.tab_account_mailpassword_edittext_confirm_password);
        etTypePassword = (EditText)findViewById(R.id.tab_account_mailpassword_edittext_typepassword);
        btnSave = (Button)findViewById(R.id.tab_account_mailpassword_button_save);
        llParent = (LinearLayout)findViewById(R.id.tab_account_mailpassword_parent);

        //error
        tvErrNewMail = (TextView) findViewById(R.id.tab_account_maillpassword_error_newmail);
        tvErrCurrentPassword = (TextView) findViewById(R.id.tab_account_maillpassword_error_currpass);
        tvErrNewPassword = (TextView) findViewById(R.id.tab_account_maillpassword_error_newpass);
        tvErrConfirmPassword = (TextView) findViewById(R.id.tab_account_maillpassword_error_confirmpass);
        tvErrTypePassword = (TextView) findViewById(R.id.tab_account_maillpassword_error_typepassword);

        // Only Save gets a click listener; every other interaction goes through the toolbar.
        btnSave.setOnClickListener(this);
    }

    private void checkValidation(){
        // Cleared on each attempt so values from an earlier Save cannot leak into the next
        // request.
        mEmail = "";
        mNewPassword = "";
        mPassword = "";

        //newEmail
        if (etNewMail.getText().toString().trim().length() > 0) {
            if (validate.validateEmail(etNewMail,tvErrNewMail) == false) {
                return;
            } else if (validate.validateField(etTypePassword,tvErrTypePassword) == false) {
                return;
            } else if (validate.validateNewEmail(etCurrentMail,etNewMail,tvErrNewMail) == false) {
                return;
            } else {
                mEmail = etNewMail.getText().toString();
                mPassword = etTypePassword.getText().toString();
            }
        }

        // A confirming password with a blank new email still runs the email check, so the error
        // points the user at the missing address.
        if (etTypePassword.getText().toString().trim().length() > 0) {
            if (validate.validateEmail(etNewMail,tvErrNewMail) == false) {
                return;
            }
        }
        // Password group, run when the current password is typed: the new password must pass the
        // "edit" length rule, the confirm field must be filled and both must match. When both
        // groups pass, mPassword ends up holding the current password, overwriting the one typed
        // for the email change.
        if (etCurrentPassword.getText().toString().trim().length() > 0) {
            if (validate.validateField(etCurrentPassword,tvErrCurrentPassword) == false) {
                return;
            } else if (validate.validatePasswordLength(etNewPassword,tvErrNewPassword,"edit") == false) {
                return;
            } else if (validate.validateField(etConfirmPassword,tvErrConfirmPassword) == false) {
                return;
            }
            else if(validate.validatePassword(etNewPassword,etConfirmPassword,tvErrConfirmPassword) == false) {
                return;
            } else {
                mPassword = etCurrentPassword.getText().toString();
                mNewPassword = etNewPassword.getText().toString();
            }
        }
        // Repeats the password checks starting from the new-password side, so a new password alone
        // still requires the current and confirm fields.
        if (etNewPassword.getText().toString().trim().length() > 0) {
            if (validate.validatePasswordLength(etNewPassword,tvErrNewPassword,"edit") == false) {
                return;
            }  else if (validate.validateField(etCurrentPassword,tvErrCurrentPassword) == false) {
                return;
            } else if (validate.validateField(etConfirmPassword,tvErrConfirmPassword) == false) {
                return;
            } else if (validate.validatePassword(etNewPassword,etConfirmPassword,tvErrConfirmPassword) == false) {
                return;
            }
        }
        //nothing to save, notify user there is nothing to save.
        if ((etNewMail.getText().toString().trim().length() == 0)
                && (etNewPassword.getText().toString().trim().length() == 0)) {
            tvErrNewMail.setVisibility(View.INVISIBLE);
            tvErrTypePassword.setVisibility(View.INVISIBLE);
            tvErrCurrentPassword.setVisibility(View.INVISIBLE);
            tvErrNewPassword.setVisibility(View.INVISIBLE);
            tvErrConfirmPassword.setVisibility(View.INVISIBLE);

            DialogInternetConnection nothingToSave = new DialogInternetConnection(this);
            nothingToSave.setMessage(getString(R.string.nothing_to_save));
            nothingToSave.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams wmlp = nothingToSave.getWindow().getAttributes();

            wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Places the dialog 500 pixels below the top edge, centred horizontally.
            wmlp.y = 500;
            nothingToSave.show();
            return;
        }
        // Reached only when at least one change is requested and every triggered check passed.
        volleyChangeMailPassword();
    }
    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        switch(buttonId){
            case R.id.tab_account_mailpassword_button_save:
                checkValidation();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int view = v.getId();
        switch(view){

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId)
        {
            // The toolbar Up arrow closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*send email/password change via volley*/
    private void volleyChangeMailPassword(){
        // Non-cancelable, so the user cannot edit fields or press Save again until a response or
        // error dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(DashboardAccountMailPassword.this);
        // Showing progress dialog before making http request
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();

        //get uid from pref
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name),MODE_PRIVATE);
        // Falls back to "00000" when no id is stored in the pref_name file.
        final String userID = pref.getString("uID","00000");

        StringRequest strReq = new StringRequest(
                Request.Method.POST, urlFromBase , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                //dismiss loading circle
                if (pDialog.isShowing())
                    pDialog.dismiss();

                if(response != null) {

                    Log.d("Harlan", "response: " + response);
                    // Matching is by substring. For example, a reply containing both "invalid" and
                    // "password" marks the current-password field, and "invalid" with "email" but
                    // no "password" marks the confirming-password field. A reply with "invalid"
                    // but neither word leaves the screen unchanged.
                    if(response.contains("invalid")){
                        if(response.contains("password")) {
                            tvErrCurrentPassword.setVisibility(View.VISIBLE);
                            tvErrCurrentPassword.setText(R.string.dashboard_account_err_email);
                            return;
                        }
                        else if(response.contains("email")) {
                            tvErrTypePassword.setVisibility(View.VISIBLE);
                            tvErrTypePassword.setText(R.string.dashboard_account_err_email);
                            return;
                        }
                    }
                    else if (response.equals("email is already registered")) {
                        tvErrNewMail.setVisibility(View.VISIBLE);
                        tvErrNewMail.setText("Email is already registered");
                        return;
                    }//update finished successfully, go back to previous
                    else {
                        //if mEmail do not have new value....set mEmail with user current email
                        if (mEmail == "") {
                            mEmail = etCurrentMail.getText().toString();
                        }
                        // Reuses the launching intent as the result data, so the caller reads the
                        // new address from "resultEmail".
                        Intent i = getIntent();
                        i.putExtra("resultEmail", mEmail);
                        setResult(RESULT_OK, i);
                        finish();
                        return;
                    }
                }
                else {
                    callErrorDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures, which end the same way as a null response.
                VolleyLog.d("HARLAN", "Error: " + error.getMessage());
                if (pDialog.isShowing())
                    pDialog.dismiss();
                callErrorDialog();
            }
        }){

            @Override
            protected Map<String, String> getParams() {

                // Volley calls this while building the request body, so it reads the fields as
                // they are at that moment. The body is one form field, "data", holding JSON text
                // with userid, Email, CurrentPassword and NewPassword. For example, an email-only
                // change sends NewPassword as "".
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("userid", userID);
                    jsonObj.put("Email",mEmail);
                    jsonObj.put("CurrentPassword",mPassword);
                    jsonObj.put("NewPassword",mNewPassword);
                } catch (JSONException e) {
                    // If a put fails, the partly filled object is still sent.
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<>();
                params.put("data",jsonObj.toString());
                // passwords are left out of the log
                Log.d("Harlan","post: userid=" + userID + ", Email=" + mEmail);
                return params;
            }
        };

        // Sent through the app-wide queue under the tag "json_obj_req".
        AppController.getInstance().addToRequestQueue(strReq, "json_obj_req");
    }

    /**
     * Uses the same top-centred placement as the nothing-to-save notice but keeps the dialog's own
     * default message.
     */
    private void callErrorDialog() {
        DialogInternetConnection connectionError = new DialogInternetConnection(DashboardAccountMailPassword.this);
        connectionError.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = connectionError.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.y = 500;
        connectionError.show();
    }
}
