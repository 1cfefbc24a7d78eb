/*
 * A dialog that asks for an email address and posts a password-reset request to the address given
 * to the constructor. The caller can prefill the address through userEmail before showing the
 * dialog. Submit validates the address, swaps the entry panel for a wait panel, and sends a Volley
 * POST whose one form field "data" holds JSON with the email and a six-character code. The reply
 * text then chooses the success panel, a not-registered message, or the generic error through
 * backToFirst. The three LinearLayouts act as states, with one visible at a time.
 */
package com.elreto.retention;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elreto.retention.app.AppController;
import com.elreto.retention.utils.Validation;
import com.elreto.waveapp.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogForgotPassword extends Dialog implements View.OnClickListener {


    private Context mContext;
    private EditText etEmail;
    private String mUserEmail;
    private Button btnSubmit, btnOK;
    private String mGeneratedCode;
    private static final String CHARS_TO_GENERATE =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private TextView tvErrEmail;

    Validation validate;
    private LinearLayout llEnterDetails, llPleaseWait, llSuccess;
    private static final String URL = "http://www.accounts.example/save-forgotpass-app.php";
    /**
     * The endpoint that the POST really goes to, supplied by the caller.
     */
    private String urlFromBase;

    public DialogForgotPassword(Context context, String baseUrl) {
        super(context);
        this.mContext = context;
        this.urlFromBase = baseUrl;
    }

    /**
     * Must run before the dialog is first shown, since onCreate copies the value into the field
     * only once.
     */
    public void userEmail(String email){
        this.mUserEmail = email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        double width = mContext.getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.dialog_change_email);
        // Width is 90% of the screen, so 1080 px wide gives a 972 px dialog, truncated toward
        // zero.
        getWindow().setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        etEmail = (EditText) findViewById(R.id.dialog_change_edittext_email);
        tvErrEmail = (TextView) findViewById(R.id.dialog_change_textview_error);
        btnSubmit = (Button) findViewById(R.id.dialog_change_button_submit);
        btnOK = (Button) findViewById(R.id.dialog_change_button_ok);
        llEnterDetails = (LinearLayout) findViewById(R.id.llEnterDetails);
        llPleaseWait = (LinearLayout) findViewById(R.id.llPleaseWait);
        llSuccess = (LinearLayout) findViewById(R.id.llSuccess);

        etEmail.setText(mUserEmail);

        btnSubmit.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        etEmail.addTextChangedListener(new MyTextWatcher(etEmail));
        validate = new Validation();
        // Generated once per onCreate, so every resubmit from the same dialog sends the same code.
        mGeneratedCode = codeGenerator();
    }

    private void checkValidation(){
        // validateEmail writes its own error into tvErrEmail, and the request goes out only when
        // the address passes.
        if (!validate.validateEmail(etEmail, tvErrEmail)) {
            return;
        }

        volleyChangeEmail();
    }

    /**
     * Shared fallback for an unexpected reply, a null reply and a network error: it shows the
     * generic error and returns to the entry panel.
     */
    private void backToFirst(){
        tvErrEmail.setVisibility(View.VISIBLE);
        tvErrEmail.setText(R.string.change_email_err);
        llPleaseWait.setVisibility(View.INVISIBLE);
        llEnterDetails.setVisibility(View.VISIBLE);
    }

    // Six random alphanumeric characters, sent along with the reset request
    private String codeGenerator(){
        Random rnd = new SecureRandom();
        String code = "";

        for (int i = 0; i < 6; i++){
            // Each of the six picks is uniform over 62 characters, which gives 62^6, about 5.7e10,
            // possible codes.
            code += (CHARS_TO_GENERATE.charAt(rnd.nextInt(CHARS_TO_GENERATE.length())));
        }

        return code;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_change_button_submit:
                checkValidation();
                break;
            case R.id.dialog_change_button_ok:
                dismiss();
                break;
        }
    }

    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()){
                case R.id.dialog_change_edittext_email:
                    // Revalidates on every keystroke, so the error text follows the field as the
                    // user types.
                    validate.validateEmail(etEmail, tvErrEmail);
                    break;
            }
        }
    }

    private void volleyChangeEmail(){
        // Read before the request is queued, so getParams sends the text as it was at submit time.
        final String mEmail   = etEmail.getText().toString();

        // Blocks back and outside taps while waiting, and the response listener sets cancelable
        // back to true.
        this.setCancelable(false);
        llPleaseWait.setVisibility(View.VISIBLE);
        llEnterDetails.setVisibility(View.INVISIBLE);

        StringRequest req = new StringRequest(Request.Method.POST, urlFromBase,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Morgan", "forgotPassword: " + response + " URL: " + urlFromBase);
                        setCancelable(true);
                        if(response != null){
                            // Exact, case-sensitive comparisons against the whole reply body, so
                            // any extra whitespace falls through to backToFirst.
                            if (response.equals("success")){
                                llPleaseWait.setVisibility(View.INVISIBLE);
                                llSuccess.setVisibility(View.VISIBLE);
                            } else if (response.equals("email not found")){
                                tvErrEmail.setVisibility(View.VISIBLE);
                                tvErrEmail.setText("This email address is not registered. Please enter the correct email address.");
                                llPleaseWait.setVisibility(View.INVISIBLE);
                                llEnterDetails.setVisibility(View.VISIBLE);
                            } else {
                                backToFirst();
                            }
                        } else {
                            backToFirst();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                backToFirst();
            }
        }
        ){
            @Override
            protected Map<String, String> getParams() {
                JSONObject jsParams = new JSONObject();
                try {
                    jsParams.put("email", mEmail);
                    jsParams.put("code", mGeneratedCode);
                } catch (JSONException e){
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<>();
                params.put("data", jsParams.toString());
                return params;
            }
        };

        // Ten-second timeout with zero retries, so a single failure goes straight to
        // onErrorResponse.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "json_obj_req");
    }
}
