/*
 * Collects a user's details for registering this device: names, email, password, house number,
 * street, phone and birthday, along with the device serial, model, derived product type and Wi-Fi
 * MAC address. On start, an IP geolocation request picks the country and fills the province and
 * city spinners from the local database, and each province selection reloads the cities. Text
 * watchers and focus listeners re-check fields as they change or lose focus, and they keep two
 * name flags that registerUser reads alongside the Validation checks before volleyRegister posts
 * everything as one JSON string. A success reply stores a registration flag and user id in
 * preferences and opens a confirmation screen; other replies show an inline error or a dialog. A
 * jsonValue extra in the launch intent prefills the names and email and marks the registration as
 * made through Facebook.
 */
package com.elreto.retention;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.elreto.retention.app.AppController;
import com.elreto.retention.utils.DatabaseHandler;
import com.elreto.retention.utils.Validation;
import com.elreto.waveapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and focus listener and dispatches on view id, so every widget wired in
 * initializeUI needs a matching case in onClick or onFocusChange to react.
 */
public class RegistrationActivity extends Activity implements
        View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = RegistrationActivity.class
            .getSimpleName();
    private EditText etFirstName, etSurname, etEmail, etPassword,
            etConfirmPassword, etAddressHouse, etAddressStreet,
            etAddressCountry, etPhone, etBday;
    private TextView tvProductID, tvProductModel, tvProductType;
    private TextView tvErrFirstName, tvErrLastName, tvErrEmail, tvErrPassword,
            tvErrConfirmPassword, tvErrHouseNo, tvErrStreetName, tvErrPhone,
            tvErrCountry;
    private Button btnRegister;
    private CheckBox cbShowPassword;
    private Spinner spnrCity, spnrProvince;
    private Validation validate;
    private String countryName;
    private Drawable launcherIcon;
    private String mFirstName, mLastName, mBday, mHouseNumber, mStreetName,
            mCity, mProvince, mCountry, mPhone, mProductID, mProductModel,
            mProductType, mEmail, mPassword, mConfirmPassword, mMacAddress;
    /**
     * Set by MyTextWatcher.onTextChanged from validateChars. They start true, so a name that was
     * never typed is judged only by validateField, and registerUser and the error displays read
     * these flags instead of re-checking the text.
     */
    private boolean isFirstName = true, isLastName = true;
    /**
     * nYear, nMonth and nDay hold the last date confirmed in the picker, with nMonth 1-based as it
     * appears in the birthday field.
     */
    private int nYear, nMonth, nDay, ctr = 0, ctrCountry = 0;
    /**
     * initializeUI matches Build.MODEL against these entries by index: 0 to 3 and 5 to 7 give
     * WAVE8, 4 and 8 give WAVEPHONE, and anything else gives UNKNOWN.
     */
    public static String MODEL_NAME[] = {"WV8-L", "33GT HD", "33GT",
            "WV8-M", "WP1" , "WV8R-M", "WV8R-N", "WV8R_N", "WP1-N"};
    public static String WAVE8 = "Wave 8", WAVEPHONE = "WavePhone";
    /**
     * Set only when the launch intent carried a parseable jsonValue extra; it decides the fb value
     * sent to the server and which confirmation screen opens.
     */
    private boolean registerUsingFacebook = false;
    /**
     * Registration endpoint, read once in onCreate from preferences with a built-in default;
     * volleyRegister posts to it.
     */
    private String urlFromBase;

    // Progress dialog
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration);

        // Must run before the intent prefill below, because the setText calls need the views. The
        // text watchers are already attached at that point, so prefilled names also update
        // isFirstName and isLastName.
        initializeUI();
        
        Intent receivedDataFromLogin = getIntent();
        // The extra is a JSON string with first_name, last_name and email. If a key is missing,
        // getString throws, the flag stays false, and only the fields set before the failure keep
        // their text.
        if(receivedDataFromLogin.hasExtra("jsonValue")){
            try {
                String jsonData = receivedDataFromLogin.getStringExtra("jsonValue");
                JSONObject json = new JSONObject(jsonData);
                etFirstName.setText(json.getString("first_name"));
                etSurname.setText(json.getString("last_name"));
                etEmail.setText(json.getString("email"));
                // Puts the cursor on the password, the first field the prefill cannot supply.
                etPassword.requestFocus();

                registerUsingFacebook = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // get URL from base
        urlFromBase = getSharedPreferences(getString(R.string.pref_url),
                Context.MODE_PRIVATE).getString("url_registration", "https://appmaker.example/registration-app.php");

        // Runs asynchronously. countryName stays null until the geolocation reply or its error
        // handler sets it. Only then are spinner adapters attached, which is what first fires the
        // province listener below.
        getCountryByIP();
        spnrProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {

                // Positions are passed 1-based, so the first province or state in the list asks
                // the database for the cities of id 1. China and Taiwan match neither branch, so
                // they keep the fixed city from loadChinaData.
                if (countryName.equals("Philippines"))
                    loadCityPH(pos + 1);
                else if (countryName.equals("United States"))
                    loadCityUS(pos + 1);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    /**
     * Returns true only when an active network exists and is connected; a null NetworkInfo, when
     * no network is up, gives false.
     */
    public boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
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

    private void initializeUI() {

        btnRegister = (Button) findViewById(R.id.activity_registration_button_register);
        etFirstName = (EditText) findViewById(R.id.activity_registration_textview_firstname);
        etSurname = (EditText) findViewById(R.id.activity_registration_textview_surname);
        etEmail = (EditText) findViewById(R.id.activity_registration_textview_email);
        etPassword = (EditText) findViewById(R.id.activity_registration_textview_password);
        etConfirmPassword = (EditText) findViewById(R.id.activity_registration_textview_confirm_password);
        etAddressHouse = (EditText) findViewById(R.id.activity_registration_textview_houseno);
        etAddressStreet = (EditText) findViewById(R.id.activity_registration_textview_street);
        etAddressCountry = (EditText) findViewById(R.id.activity_registration_textview_country);
        etPhone = (EditText) findViewById(R.id.activity_registration_textview_phone);
        etBday = (EditText) findViewById(R.id.activity_registration_textview_bday);
        tvProductID = (TextView) findViewById(R.id.activity_registration_textview_product_id);
        tvProductModel = (TextView) findViewById(R.id.activity_registration_textview_pmodel);
        tvProductType = (TextView) findViewById(R.id.activity_registration_textview_ptype);

        spnrCity = (Spinner) findViewById(R.id.activity_registration_spinner_city);
        spnrProvince = (Spinner) findViewById(R.id.activity_registration_spinner_province);

        cbShowPassword = (CheckBox) findViewById(R.id.activity_registration_checkbox_show_password);

        tvErrFirstName = (TextView) findViewById(R.id.activity_registration_error_firstname);
        tvErrLastName = (TextView) findViewById(R.id.activity_registration_error_surname);
        tvErrEmail = (TextView) findViewById(R.id.activity_registration_error_email);
        tvErrPassword = (TextView) findViewById(R.id.activity_registration_error_password);
        tvErrConfirmPassword = (TextView) findViewById(R.id.activity_registration_error_confirm_password);
        tvErrHouseNo = (TextView) findViewById(R.id.activity_registration_error_houseno);
        tvErrStreetName = (TextView) findViewById(R.id.activity_registration_error_street);
        tvErrPhone = (TextView) findViewById(R.id.activity_registration_error_phone);
        tvErrCountry = (TextView) findViewById(R.id.activity_registration_error_country);

        btnRegister.setOnClickListener(this);
        cbShowPassword.setOnClickListener(this);
        etBday.setOnClickListener(this);

        launcherIcon = getResources().getDrawable(R.drawable.ic_launcher);

        launcherIcon.setBounds(0, 0, launcherIcon.getIntrinsicWidth(), launcherIcon.getIntrinsicHeight());

        WifiManager wifiMan = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // Read once at setup and sent later as the mac field of the registration data.
        mMacAddress = wifiInfo.getMacAddress();

        // The device serial is shown as the product ID and, read back from this view, becomes the
        // pID sent in volleyRegister.
        tvProductID.setText(Build.SERIAL);
        tvProductModel.setText(Build.MODEL);

        // The comparisons are exact and case-sensitive. Index 4 is left out here because it
        // belongs to the WAVEPHONE group checked next.
        if (Build.MODEL.equals(MODEL_NAME[0]) || Build.MODEL.equals(MODEL_NAME[1]) ||
                Build.MODEL.equals(MODEL_NAME[2]) || Build.MODEL.equals(MODEL_NAME[3]) ||
                Build.MODEL.equals(MODEL_NAME[5]) || Build.MODEL.equals(MODEL_NAME[6]) ||
                Build.MODEL.equals(MODEL_NAME[7])) {
            tvProductType.setText(WAVE8);
        } else if (Build.MODEL.equals(MODEL_NAME[4]) || Build.MODEL.equals(MODEL_NAME[8])) {
            tvProductType.setText(WAVEPHONE);
        } else {
            tvProductType.setText("UNKNOWN");
        }

        // Every text field except the birthday and country gets a watcher. Each watcher stores its
        // own view, so a single class can route by id.
        etFirstName.addTextChangedListener(new MyTextWatcher(etFirstName));
        etSurname.addTextChangedListener(new MyTextWatcher(etSurname));
        etEmail.addTextChangedListener(new MyTextWatcher(etEmail));
        etPassword.addTextChangedListener(new MyTextWatcher(etPassword));
        etConfirmPassword.addTextChangedListener(new MyTextWatcher(
                etConfirmPassword));
        etAddressHouse
                .addTextChangedListener(new MyTextWatcher(etAddressHouse));
        etAddressStreet.addTextChangedListener(new MyTextWatcher(
                etAddressStreet));
        etPhone.addTextChangedListener(new MyTextWatcher(etPhone));

        // These listeners re-validate a field when the user leaves it; the birthday field instead
        // uses focus gain to open the picker.
        etFirstName.setOnFocusChangeListener(this);
        etSurname.setOnFocusChangeListener(this);
        etEmail.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);
        etConfirmPassword.setOnFocusChangeListener(this);
        etAddressHouse.setOnFocusChangeListener(this);
        etAddressStreet.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);
        etBday.setOnFocusChangeListener(this);

        // Created last, since only listeners and registerUser use it and none of them can run
        // before setup ends.
        validate = new Validation(this);
    }

    private void showSoftKey(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Checks fields from top to bottom and stops at the first failure, focusing that field and
     * raising the keyboard, so each tap points at one problem only. The request is sent only when
     * every check passes. For example, an empty surname plus a bad email focuses only the surname.
     */
    private void registerUser() {
    	
        if (!validate.validateField(etFirstName, tvErrFirstName)) {
            // The message is set after validateField returns, so an empty first name shows the
            // name-required text even if a special-characters message was showing before.
            tvErrFirstName.setText(getString(R.string.reg_error_first_name));
            etFirstName.requestFocus();
            showSoftKey(etFirstName);

        } else if (!isFirstName) {
            // Reached when validateField passed but the watcher last flagged bad characters. The
            // message is switched to the special-characters text and forced visible.
            tvErrFirstName
                    .setText(getString(R.string.reg_error_special_characters));
            tvErrFirstName.setVisibility(View.VISIBLE);
            etFirstName.requestFocus();
            showSoftKey(etFirstName);

        } else if (!validate.validateField(etSurname, tvErrLastName)) {
            tvErrLastName.setText(getString(R.string.reg_error_last_name));
            etSurname.requestFocus();
            showSoftKey(etSurname);

        } else if (!isLastName) {
            tvErrLastName
                    .setText(getString(R.string.reg_error_special_characters));
            tvErrLastName.setVisibility(View.VISIBLE);
            etSurname.requestFocus();
            showSoftKey(etSurname);

        } else if (!validate.validateEmail(etEmail, tvErrEmail)) {
            etEmail.requestFocus();
            showSoftKey(etEmail);

        } else if (!validate.validatePasswordLength(etPassword, tvErrPassword,
                "reg")) {
            etPassword.requestFocus();
            showSoftKey(etPassword);

        } else if (!validate.validatePassword(etPassword, etConfirmPassword,
                tvErrConfirmPassword)) {
            // validatePassword compares both password fields, so a mismatch focuses the
            // confirmation field rather than the password.
            etConfirmPassword.requestFocus();
            showSoftKey(etConfirmPassword);

        } else if (!validate.validateField(etAddressHouse, tvErrHouseNo)) {
            etAddressHouse.requestFocus();

            showSoftKey(etAddressHouse);
        } else if (!validate.validateField(etAddressStreet, tvErrStreetName)) {
            etAddressStreet.requestFocus();

            showSoftKey(etAddressStreet);
        } else if (!validate.validateField(etPhone, tvErrPhone)) {
            etPhone.requestFocus();

            showSoftKey(etPhone);
        } else if (!validate.validateCountry(etAddressCountry)) {
            // The country field is filled by geolocation rather than typed, so a failure here only
            // reveals the error view and raises no keyboard.
            etAddressCountry.requestFocus();
            tvErrCountry.setVisibility(View.VISIBLE);
        } else {
            // Hides any country error left from an earlier failed attempt before the request goes
            // out.
            tvErrCountry.setVisibility(View.INVISIBLE);
            volleyRegister();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        case R.id.activity_registration_button_register:
            registerUser();
            break;
        case R.id.activity_registration_checkbox_show_password:
            if (cbShowPassword.isChecked()) {
                // without TYPE_CLASS_TEXT the password is shown as plain text
                etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etConfirmPassword
                        .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                // With both the class and variation flags set, the fields mask their text again
                // when the box is unchecked.
                etPassword
                        .setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etConfirmPassword
                        .setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            break;
        // The birthday field also opens the picker on focus gain in onFocusChange; tapping it
        // while it already has focus reaches this case instead.
        case R.id.activity_registration_textview_bday:
            showDialogDatePicker();
            break;

        }
    }

    private void vGetCountryName() {
        final String mEmail = etEmail.getText().toString();
        String url = "http://freegeoip.net/json";
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response != null) {

                    try {
                        JSONObject json = new JSONObject(response);
                        countryName = json.optString("country_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else
                    countryName = "Philippines";

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                Map<String, String> values = new HashMap<String, String>();

                values.put("email", mEmail);
                params.put("data", values.toString());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "json_obj_req");
    }

    /**
     * Copies every form value into fields on the UI thread before queuing. getParams, which Volley
     * calls when it builds the body, then reads fixed strings rather than live views.
     */
    private void volleyRegister() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();

        mFirstName = etFirstName.getText().toString();
        mLastName = etSurname.getText().toString();
        mEmail = etEmail.getText().toString();
        mPassword = etPassword.getText().toString();
        mHouseNumber = etAddressHouse.getText().toString();
        mStreetName = etAddressStreet.getText().toString();
        // getSelectedItem returns whatever the spinners hold at tap time, which depends on the
        // geolocation branch that filled them.
        mCity = spnrCity.getSelectedItem().toString();
        mProvince = spnrProvince.getSelectedItem().toString();
        mCountry = etAddressCountry.getText().toString();
        mPhone = etPhone.getText().toString();
        mProductID = tvProductID.getText().toString();
        mBday = etBday.getText().toString();

        mProductModel = tvProductModel.getText().toString();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                urlFromBase, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (pDialog.isShowing())
                    pDialog.dismiss();

                // The reply is plain text matched by substring, in this order: success, then
                // email, then product id. Anything else falls back to the generic dialog.
                if (response != null) {
                    if (response.contains("success")) {
                        String pref_name = getString(R.string.pref_name);
                        SharedPreferences sp = getSharedPreferences(
                                pref_name, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // isRegistered and uID are written to the preference file named by
                        // pref_name.
                        editor.putBoolean("isRegistered", true);

                        // The stored id is the text after the last space, so a reply of "success
                        // 128" stores "128". With no space, lastIndexOf gives -1, the substring
                        // starts at 0, and the whole reply is stored.
                        editor.putString("uID", response.substring(response.lastIndexOf(" ") + 1));
                        editor.apply();

                        Intent i;
                        if(!registerUsingFacebook){
                            i = new Intent(RegistrationActivity.this,
                                    RegistrationMessage.class);
                        }
                        else{
                            i = new Intent(RegistrationActivity.this,
                                    RegistrationMessageFacebook.class);
                            
                            i.putExtra("userName", mFirstName);
                        }
                        
                        startActivity(i);
                        // Finishes this activity and every one below it in the task, so Back from
                        // the confirmation screen cannot return to the form.
                        finishAffinity();
                    } else if (response.contains("email")) {
                        // A reply that mentions email is treated as a duplicate address and shown
                        // inline, leaving the form open for correction.
                        tvErrEmail.setText(getString(R.string.reg_error_dup_email));
                        tvErrEmail.setVisibility(View.VISIBLE);

                    } else if (response.contains("product id")) {
                        showNoConnectionDialog("prod");
                    } else {
                        showNoConnectionDialog("dic");
                    }

                } else
                    showNoConnectionDialog("dic");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure or timeout, including the 10 second limit set below, ends
                // here with the generic dialog.
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                if (pDialog.isShowing())
                    pDialog.dismiss();
                showNoConnectionDialog("dic");

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // All values travel as one JSON string under the single form key data. fullname
                // joins the two names with one space, so Ana and Cruz give "Ana Cruz".
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fname", mFirstName);
                    obj.put("lname", mLastName);
                    obj.put("fullname", mFirstName + " " + mLastName);
                    obj.put("city", mCity);
                    obj.put("prov", mProvince);
                    obj.put("address", mStreetName);
                    obj.put("houseno", mHouseNumber);
                    obj.put("country", mCountry);
                    obj.put("bday", mBday);
                    obj.put("mobileno", mPhone);

                    obj.put("model", mProductModel);
                    obj.put("pID", mProductID);
                    obj.put("email", mEmail);
                    obj.put("password", mPassword);
                    obj.put("mac", mMacAddress);
                    // fb is 1 when the form was prefilled from the launch intent, otherwise 0.
                    if(!registerUsingFacebook){
                        obj.put("fb", 0);
                    }
                    else{
                        obj.put("fb", 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("data", obj.toString());


                return params;
            }

        };
        // Sets a 10 second timeout with zero retries, so a slow server receives the POST once
        // instead of a repeated registration. The backoff multiplier has no effect when there are
        // no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "json_obj_req");
    }

    /**
     * Only "prod" changes the text, to the duplicate product message; any other value, such as
     * "dic", keeps the dialog's own message.
     */
    private void showNoConnectionDialog(String mess) {
        DialogInternetConnection dialog = new DialogInternetConnection(
                this);
        // A transparent window background means only the dialog's own layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp =dialog.getWindow().getAttributes();
        if(mess.equals("prod")){
            dialog.setMessage(getString(R.string.reg_error_dup_prodid));
        }
        // Anchors the dialog to the top center; with TOP gravity, y pushes it 500 pixels down from
        // the top edge.
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.y = 500;
        dialog.show();
    }
    
    /**
     * Loads US states from the local database. Setting this adapter makes the spinner select its
     * first entry, which fires the province listener and loads that state's cities through
     * loadCityUS.
     */
    private void loadState() {

        List<String> states = new DatabaseHandler(getApplicationContext())
                .getAllState();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, states);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner

        spnrProvince.setAdapter(dataAdapter);
    }

    /**
     * Follows the same pattern as loadState but with Philippine provinces, whose selection leads
     * to loadCityPH.
     */
    private void loadProvincePH() {

        List<String> provinces = new DatabaseHandler(getApplicationContext())
                .getAllProvince();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, provinces);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner

        spnrProvince.setAdapter(dataAdapter);
    }

    /**
     * id is the 1-based province position from the listener. Each call opens a new DatabaseHandler
     * and replaces the city adapter, which drops the previous city choice.
     */
    private void loadCityPH(int id) {

        List<String> cities = new DatabaseHandler(getApplicationContext())
                .getAllCity(id);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, cities);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner

        spnrCity.setAdapter(dataAdapter);
    }

    /**
     * Works like loadCityPH, but asks getAllStateCity for the cities of the US state with this id.
     */
    private void loadCityUS(int id) {

        List<String> cities = new DatabaseHandler(getApplicationContext())
                .getAllStateCity(id);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, cities);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner

        spnrCity.setAdapter(dataAdapter);
    }

    /**
     * Re-runs a field's check when it loses focus, so errors appear as the user moves on. The
     * birthday case acts on gaining focus instead.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {

        case R.id.activity_registration_textview_firstname:
            if (!hasFocus) {
                // Uses the same order as afterTextChanged: the default message first, then
                // validateField, then the special-characters text overrides it while the flag is
                // false.
                tvErrFirstName.setText(getString(R.string.reg_error_first_name));
                    validate.validateField(etFirstName, tvErrFirstName);
                if (!isFirstName) {
                    tvErrFirstName
                            .setText(getString(R.string.reg_error_special_characters));
                    tvErrFirstName.setVisibility(View.VISIBLE);
                }
            }
            break;

        case R.id.activity_registration_textview_surname:
            if (!hasFocus) {
                tvErrLastName.setText(getString(R.string.reg_error_last_name));
                    validate.validateField(etSurname, tvErrLastName);
                if (!isLastName) {
                    tvErrLastName.setText(getString(R.string.reg_error_special_characters));
                    tvErrLastName.setVisibility(View.VISIBLE);
                }
            }
            break;

        case R.id.activity_registration_textview_email:
            if (!hasFocus) {
                validate.validateEmail(etEmail, tvErrEmail);
            }
            break;

        case R.id.activity_registration_textview_password:
            if (!hasFocus) {
                validate.validatePasswordLength(etPassword, tvErrPassword, "reg");
            }
            break;

        case R.id.activity_registration_textview_confirm_password:
            if (!hasFocus) {
                // Leaving the confirmation field only checks that it is filled. The match with the
                // password is checked while typing and in registerUser.
                validate.validateField(etConfirmPassword, tvErrConfirmPassword);
            }
            break;

        case R.id.activity_registration_textview_houseno:
            if (!hasFocus) {
                validate.validateField(etAddressHouse, tvErrHouseNo);
            }
            break;

        case R.id.activity_registration_textview_street:
            if (!hasFocus) {
                validate.validateField(etAddressStreet, tvErrStreetName);
            }
            break;
        case R.id.activity_registration_textview_phone:
            if (!hasFocus) {
                validate.validateField(etPhone, tvErrPhone);
            }
            break;

        case R.id.activity_registration_textview_bday:
            if (hasFocus) {
                showDialogDatePicker();
            }
            break;
        }
    }

    /**
     * Each instance is bound to one view and dispatches on its id. onTextChanged runs before
     * afterTextChanged for the same edit, so the name flags are current when afterTextChanged
     * reads them.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            switch (view.getId()) {

            case R.id.activity_registration_textview_firstname:
                // Only the two names get the character check. The result is kept in a flag for
                // registerUser and the error display.
                isFirstName = validate
                        .validateChars(s, tvErrFirstName);
                break;

            case R.id.activity_registration_textview_surname:
                isLastName = validate
                        .validateChars(s, tvErrLastName);
                break;

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {

            case R.id.activity_registration_textview_firstname:
                tvErrFirstName.setText(getString(R.string.reg_error_first_name));
                    validate.validateField(etFirstName, tvErrFirstName);
                if (!isFirstName) {
                    tvErrFirstName
                            .setText(getString(R.string.reg_error_special_characters));
                    tvErrFirstName.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.activity_registration_textview_surname:
                tvErrLastName.setText(getString(R.string.reg_error_last_name));
                validate.validateField(etSurname, tvErrLastName);
                if (!isLastName) {
                    tvErrLastName
                            .setText(getString(R.string.reg_error_special_characters));
                    tvErrLastName.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.activity_registration_textview_email:
                validate.validateEmail(etEmail, tvErrEmail);
                break;
            case R.id.activity_registration_textview_password:
                validate.validatePasswordLength(etPassword, tvErrPassword, "reg");
                break;

            // Unlike the focus handler, typing in the confirmation field compares it with the
            // password on every change.
            case R.id.activity_registration_textview_confirm_password:
                validate.validatePassword(etPassword, etConfirmPassword,
                        tvErrConfirmPassword);
                break;

            case R.id.activity_registration_textview_houseno:
                validate.validateField(etAddressHouse, tvErrHouseNo);
                break;

            case R.id.activity_registration_textview_street:
                validate.validateField(etAddressStreet, tvErrStreetName);
                break;
            case R.id.activity_registration_textview_phone:
                validate.validateField(etPhone, tvErrPhone);
                break;
            }
        }

    }

    /**
     * Opens a custom dialog seeded from the birthday text and writes the chosen date back only
     * when Done is pressed; dismissing the dialog any other way leaves the field unchanged.
     */
    private void showDialogDatePicker() {
        final Dialog datePickerDialog = new Dialog(RegistrationActivity.this);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.setContentView(R.layout.activity_datepicker);
        Button done = (Button) datePickerDialog
                .findViewById(R.id.activity_datepicker_button_ok);
        final DatePicker datePicker = (DatePicker) datePickerDialog
                .findViewById(R.id.datePicker1);
        String formDate= etBday.getText().toString();
        // Expects year-month-day with a 1-based month, so "1990-7-15" becomes updateDate(1990, 6,
        // 15), because DatePicker months start at 0.
        String[] separated = formDate.split("-");
        
        try {
            datePicker.updateDate(Integer.parseInt(separated[0]), Integer.parseInt(separated[1])-1, Integer.parseInt(separated[2]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace(); // not a year-month-day date: the picker stays on today
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nYear = datePicker.getYear();
                // getMonth is 0-based, so 1 is added back. Values are not zero-padded, so 5 July
                // 1990 is written as "1990-7-5", which the split above reads back.
                nMonth = datePicker.getMonth() + 1;
                nDay = datePicker.getDayOfMonth();
                datePickerDialog.dismiss();
                etBday.setText(nYear + "-" + nMonth + "-" + nDay);
                
                // Moving focus off the birthday field means that focusing it again fires
                // onFocusChange and reopens the picker.
                etAddressHouse.requestFocus();
            }
        });
        datePickerDialog.show();
    }

    /**
     * Fills the country field and chooses which lists feed the spinners. The Philippines, the
     * United States, and China or Taiwan each get their own data; any other country is replaced by
     * the Philippines, and a failed request also defaults to the Philippines.
     */
    private void getCountryByIP() {
        String url = "http://freegeoip.net/json/";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // getString throws if country_name is missing. That skips all spinner loading
                    // and shows the error toast instead.
                    countryName = response.getString("country_name");

                    etAddressCountry.setText(countryName);
                    if(countryName.equals("Philippines")) 
                            loadProvincePH();
                    else if (countryName.equals("United States")) {
                        etAddressCountry.setText(countryName);
                        loadState();
                    }
                    else if(countryName.equals("China") || countryName.equals("Taiwan")){
                        etAddressCountry.setText(countryName);
                        loadChinaData();
                    }
                    else{                        
                        // Any other reported country is registered as the Philippines, with
                        // Philippine provinces and cities, and the country field is overwritten to
                        // match.
                        loadProvincePH();
                        countryName = "Philippines";
                        etAddressCountry.setText(countryName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On any request failure, the form falls back to the Philippines so the spinners
                // still get data.
                countryName = "Philippines";
                etAddressCountry.setText(countryName);
                loadProvincePH();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Fixed single-entry lists for China and Taiwan. The province listener matches neither
     * country, so this city entry is not replaced when the province spinner fires.
     */
    private void loadChinaData(){
        List<String> chinaData = new ArrayList<String>();
        chinaData.add("Kaohsiung");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, chinaData);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrCity.setAdapter(dataAdapter);

        chinaData = new ArrayList<String>();
        chinaData.add("Not Applicable");
        dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, chinaData);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrProvince.setAdapter(dataAdapter);        
    }

}
