/*
 * Startup gate that decides whether the app may run on this device and which screen opens first.
 * onCreate starts from the saved accepted-model set, or from the built-in
 * RegistrationActivity.MODEL_NAME list when none is saved. getModelList then always fetches the
 * remote list, merges and saves it, and every outcome of that request ends in validDevice.
 * validDevice checks Build.MODEL against the list. A device that is not on the list goes to
 * DeviceNotSupportedActivity. Otherwise it makes sure the database folder exists, queues a request
 * that stores endpoint addresses in the url preferences, and moves on at once through
 * callNextActivity.
 */
package com.elreto.retention;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elreto.retention.app.AppController;
import com.elreto.waveapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity{

    /**
     * Of these constants only DEF_BASE_URL is read in this class, and its JSON reply supplies the
     * addresses copied into the url preferences.
     */
    public static final String DEF_BASE_URL = "https://www.accounts.example/base-url.php";
    public static final String DEF_URL_REGISTRATION = "http://accounts.example/registration-app.php";
    public static final String DEF_URL_USER_DETAILS = "http://accounts.example/getuserdetails.php";
    public static final String DEF_URL_LOG_IN = "http://accounts.example/homepage/login-app.php";
    public static final String DEF_URL_FORGOT_PASSWORD = "http://accounts.example/save-forgotpass-app.php";
    public static final String DEF_URL_EDIT_MAILPASSWORD = "http://accounts.example/change-email-password.php";
    public static final String DEF_URL_EDIT_PERSONAL = "http://accounts.example/editprofile.php";
    public static final String DEF_URL_ADVERTISEMENT = "http://accounts.example/ads-for-app.php";
    public static final String DEF_URL_NEWS = "http://helpdesk.example/support/get-news.json";
    public static final String DEF_URL_CHECK_PRODUCT = "http://www.products.example/app/check-pid.php";

    private static final String TAG = LauncherActivity.class.getCanonicalName();
    /**
     * Returned by the base-URL request's getPriority, so Volley serves that request ahead of
     * normal-priority ones.
     */
    private Request.Priority priority = Request.Priority.HIGH;
    private static final String URL_MODEL = "http://models.example/model/list.txt";
    public static final String MY_LIKE_PREFS = "MyLikePrefs";
    private boolean isLoaded = false;

    /**
     * Accepted model names, filled in onCreate before any network callback reads or extends it.
     */
    ArrayList<String> modelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String modelPref = getString(R.string.pref_model);
        int i;
        SharedPreferences prefsForModel = getSharedPreferences(modelPref, MODE_PRIVATE);
        Set<String> ssModel = prefsForModel.getStringSet(modelPref, null);

        // Without a stored list, start from the built-in model names
        if(ssModel == null){
            modelList = new ArrayList<>();
            for(i = 0; i < RegistrationActivity.MODEL_NAME.length; i++){
                modelList.add(RegistrationActivity.MODEL_NAME[i]);
            }

            getModelList();
        } else {
            // Copying into a new list keeps the later adds off the set returned by
            // SharedPreferences.
            modelList = new ArrayList<>(ssModel);

            // Both branches fetch the remote list, and the device check waits for that request to
            // finish or fail.
            getModelList();
        }
    }

    private void validDevice(){

        boolean mValidDevice = false;

        for (int i = 0; i < modelList.size(); i++){
            // Exact, case-sensitive match, so a model name that differs by one character or by
            // letter case counts as unsupported.
            if (Build.MODEL.equals(modelList.get(i))) {
                mValidDevice = true;
                break;
            }
        }


        if (!mValidDevice){
            Intent notSupportedIntent = new Intent(LauncherActivity.this, DeviceNotSupportedActivity.class);
            startActivity(notSupportedIntent);
            // Finishing removes the launcher, so back does not return to it.
            finish();
        } else {
            // Parent of the path for the "mcpDB" database, created here if it is missing, and
            // mkdir creates only that last folder level.
            String DB_PATH = getDatabasePath("mcpDB").getParent() + "/";
            File dir = new File(DB_PATH);
            if (!dir.exists()){
                dir.mkdir();
            }

            // Refreshes the endpoint addresses, storing each reply field under its own url_ key.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, DEF_BASE_URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            final String urlPref = getString(R.string.pref_url);
                            SharedPreferences prefsForUrl = getSharedPreferences(urlPref, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefsForUrl.edit();
                            // getString throws at the first missing field, and since apply comes
                            // after all the puts, none of this reply is saved in that case.
                            try {
                                editor.putString("url_registration", response.getString("registration"));
                                editor.putString("url_get_details", response.getString("getuserdetails"));
                                editor.putString("url_login", response.getString("login"));
                                editor.putString("url_forgot_pass", response.getString("forgotpass"));
                                editor.putString("url_edit_mailpass", response.getString("editemailpass"));
                                editor.putString("url_edit_personal", response.getString("editpersonal"));
                                editor.putString("url_advertisement", response.getString("ads"));
                                editor.putString("url_news", response.getString("news"));
                                editor.putString("url_check_product", response.getString("checkproductid"));

                                editor.apply();
                                Log.i(TAG, "Base URL has been loaded");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Errors are ignored, so the url preferences keep whatever an earlier
                        // launch saved.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                public Priority getPriority() {
                    return priority;
                }
            };
            AppController.getInstance().addToRequestQueue(req);

            // Called right after queueing, not from the callback, so the next screen never waits
            // for the base-URL reply.
            callNextActivity();
        }


    }

    private void getModelList(){
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL_MODEL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("Model");
                            for (int i = 0; i < jsonArray.length(); i++){
                                String sModel = jsonArray.getString(i);
                                // Remote names are only appended when absent, so the built-in or
                                // saved names are never removed and no duplicates are added.
                                if (!modelList.contains(sModel)){
                                    modelList.add(sModel);
                                }
                            }

                            String modelPref = getString(R.string.pref_model);
                            SharedPreferences prefsForModel = getSharedPreferences(modelPref, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefsForModel.edit();

                            // Saved as a set, so order is not kept, which is harmless because
                            // validDevice only tests membership.
                            Set<String> ssModel = new HashSet<>();
                            ssModel.addAll(modelList);

                            editor.putStringSet(modelPref, ssModel);
                            editor.apply();
                            validDevice();
                        } catch (JSONException e){
                            // A malformed reply still leads to the device check, using whatever
                            // the list held when the exception hit, and nothing from this reply is
                            // saved.
                            e.printStackTrace();
                            validDevice();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, String.valueOf(error.getMessage()));
                        validDevice();
                    }
                });

        // Two-second initial timeout with Volley's default retry count and backoff, so a slow
        // server delays startup by a few attempts before the error path runs.
        req.setRetryPolicy(new DefaultRetryPolicy(
                2 * (int) DateUtils.SECOND_IN_MILLIS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(req);
    }

    private void callNextActivity(){
        final String prefNameUid = getString(R.string.pref_name);
        SharedPreferences preferencesUid = getSharedPreferences(prefNameUid, MODE_PRIVATE);
        // A missing value defaults to "000", the same marker as a logged-out user.
        String UID = preferencesUid.getString("uID", "000");

        // "000" means no user is logged in yet
        Intent nextActivity;
        if (UID.equals("000")) {
            nextActivity = new Intent(LauncherActivity.this, AdvertisementActivity.class);
        } else {
            nextActivity = new Intent(LauncherActivity.this, DashboardMain.class);
        }

        startActivity(nextActivity);
        finish();
    }
}
