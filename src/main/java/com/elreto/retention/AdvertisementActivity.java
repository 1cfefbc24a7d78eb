/*
 * Acts as the entry screen. It sets up Facebook SDK callback handling, adds the options fragment
 * once, and reads server endpoint URLs from a private SharedPreferences file; when the
 * advertisement key is missing, it asks a bootstrap endpoint to fill that file. With those URLs it
 * queues two Volley requests on the shared AppController queue: one whose plain-text reply is the
 * ad image URL shown in a NetworkImageView, and one that posts the device serial to learn whether
 * the device is registered, storing the answer in a second preferences file and hiding the sign-up
 * options. It also copies a bundled database from assets on first run and can open the
 * usage-access settings screen.
 */
package com.elreto.retention;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.elreto.retention.app.AppController;
import com.elreto.waveapp.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementActivity extends AppCompatActivity {

    private String urlAd = "http://192.168.1.180/homepage/ads-for-app.php";
    /**
     * Endpoint whose reply body is the advertisement image URL. It is read from preferences in
     * onCreate before getAdvertisementImage uses it.
     */
    private String urlFromBase;
    /**
     * Endpoint that getProdID posts the device serial to. Like urlFromBase, it falls back to a
     * default when preferences lack the key.
     */
    private String urlCheckPID;
    /**
     * Directory that holds the app's databases, ending in a slash, so filePath + DATABASE_NAME is
     * the full database file path checked in onCreate.
     */
    private String filePath;
    private NetworkImageView nImageView;
    private String imageLink;
    Geocoder gCoder;
    LocationManager locationManager;


    //Facebook Callback Manager
    private CallbackManager callbackManager;

    private WebView wb;

    //Database
    private static final String DATABASE_NAME = "mcpDB";

    private static final String TAG = AdvertisementActivity.class.getCanonicalName();

    /**
     * All three requests return this from their getPriority override, so the queue serves them
     * ahead of normal-priority requests.
     */
    private Request.Priority priority = Request.Priority.HIGH;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the Facebook callback manager so login flows started from
        // the options fragment get their outcome. callbackManager is only assigned in onCreate, so
        // this relies on onCreate having run first.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);

        //Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        //Facebook Callback Manager Setup
        callbackManager = CallbackManager.Factory.create();

        //Fragment Transaction for the login options of the application.
        //A recreated activity gets it back from the saved state.
        if (savedInstanceState == null) {
            // Adding the fragment unconditionally would put a second "Options" fragment on top of
            // the restored one after a configuration change.
            getSupportFragmentManager().beginTransaction().add(R.id.activity_advertisement_frame,
                    AdvertisementFragmentOptions.newInstance(), "Options").commit();
        }

        //Setup of the containing URLs sent by the server.
        SharedPreferences sharedURL = getSharedPreferences(getString(R.string.pref_url), MODE_PRIVATE);

        //Runs function to fill SharedPreferences with relevant URL's
        if (! sharedURL.contains("url_advertisement")){
            // The request is asynchronous. Its response writes the keys later, so the two reads
            // just below still return their defaults on this launch, and the fetched URLs take
            // effect only on a later start.
            loadBaseURL();
        }

        //URL for the Advertisement
        urlFromBase = sharedURL.getString("url_advertisement","http://company.example/ads-for-app.php");

        //URL for checking if it the PhoneID is already in database.
        urlCheckPID = sharedURL.getString("url_check_product","http://www.network-host.example/wave-app/check-pid.php");

        // getParent() drops the file name from the database path, so this yields the databases
        // directory plus the slash appended here.
        filePath = getDatabasePath(DATABASE_NAME).getParent() + "/";

        nImageView = (NetworkImageView) findViewById(R.id.activity_advertisement_networkimageview_ad);
        // This must follow the findViewById above, because the response listener writes into
        // nImageView.
        getAdvertisementImage();

        //Get SharedPreferences customized by the application
        SharedPreferences sharedPrefName = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        // The default is false, so a fresh install always asks the server through getProdID.
        boolean regStatus = sharedPrefName.getBoolean("isRegistered", false);
        Log.i("Morgan","id: "+urlCheckPID);

        //Checks if device is registered
        if (!regStatus) {
            //Asks the server whether this device is already registered
            getProdID();
        }
        else {
            // commit() runs the fragment transaction asynchronously, so the static hideSignUp call
            // is posted 500 ms later instead of running at once, by which time the fragment has
            // normally been added.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Hides Facebook and Google Sign Up
                    AdvertisementFragmentOptions.hideSignUp();
                }
            }, 500);
        }

        //Copies the bundled database if it is not in internal storage yet
        if (!(new File(filePath + DATABASE_NAME)).exists()) {
            // This runs only when the file is absent, so an existing database is never overwritten
            // by the bundled copy.
            copyDatabase();
        }


        //Below checks if app usage is enabled (necessary for Lock Screen features)
        if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(!checkAppUsageEnabled()){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getBaseContext(),"Please open settings, your model can't be forced to open it",Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Starts the given activity, passing jsonValue as an extra when it is not empty.
     * @param activity activity class to start
     * @param jsonValue value passed as the "jsonValue" extra
     */
    public void changeActivity(Class activity, String jsonValue){
        Intent i = new Intent(this, activity);
        // An empty jsonValue adds no extra, so the target sees it as absent. A null value is not
        // equal to "", so it is put as a null extra.
        if (!"".equals(jsonValue)) i.putExtra("jsonValue", jsonValue);
        startActivity(i);
    }


    /**
     * Reports whether the usage-stats app op is granted to this package. If the package info
     * cannot be found, it returns false, and onCreate then treats the permission as missing.
     * checkOpNoThrow returns a mode instead of throwing, and every mode other than MODE_ALLOWED,
     * including default and ignored, counts as not enabled.
     */
    private boolean checkAppUsageEnabled() {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo =
                    getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid,applicationInfo.packageName);
        if (mode == AppOpsManager.MODE_ALLOWED){
            return true;
        }
        else return false;
    }

    private void getAdvertisementImage() {
        // The reply body is used as the image URL as is, with no parsing. The error listener does
        // nothing, so a failed request leaves the image unset.
        StringRequest adRequest = new StringRequest(Request.Method.GET, urlFromBase, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                nImageView.setImageUrl(s,imageLoader);
                Log.d("Response", "Advertisement Image: "+s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            public Priority getPriority() {
                return priority;
            }
        };
        //Required to add request queue
        AppController.getInstance().addToRequestQueue(adRequest);
    }

    /**
     * Posts the device serial. If the reply text contains "product id", it marks the device
     * registered in the pref_name file and hides the sign-up options. Any other reply, and any
     * network error, leaves isRegistered false, so the check repeats on every launch until it
     * succeeds.
     */
    private void getProdID() {
        //Check if this phone id already exists in the server database

        StringRequest checkProdIDRequest = new StringRequest(Request.Method.POST, urlCheckPID, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                //No response, nothing to do
                if (response == null) {

                }
                //If response contained "product id", this device has already been registered
                else if (response.contains("product id")){
                    //Modify SharedPreferences boolean
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isRegistered",true);
                    // apply() writes to disk asynchronously but updates the in-memory value at
                    // once, so a later getBoolean in this process already sees true.
                    editor.apply();

                    ////Sets the login options to invisible on the UI
                    AdvertisementFragmentOptions.hideSignUp();

                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG,error.toString());

            }
        }
        )
        {
            @Override
            public Priority getPriority() {
                return priority;
            }

            @Override
            protected Map<String, String> getParams() {
                // The serial is wrapped in a JSON object and sent as the string value of one form
                // field, for example data={"pID":"ABC123"}; StringRequest form-encodes these
                // params into the POST body.
                JSONObject postData = new JSONObject();

                try {
                    postData.put("pID", Build.SERIAL);
                } catch (JSONException e){
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<String, String>();

                //Creates subset of the JSON Object called "data"
                params.put("data",postData.toString());

                return params;
            }
        };
        //Required to add request queue
        AppController.getInstance().addToRequestQueue(checkProdIDRequest);

    }


    /**
     * Streams the asset CountryData/mcpDB into the databases directory and returns true on
     * success. On IOException it logs the trace and returns false; onCreate does not look at the
     * return value.
     */
    private boolean copyDatabase() {
        try {

            InputStream myInput = this.getAssets().open("CountryData/"+DATABASE_NAME, AssetManager.ACCESS_BUFFER);

            // Path to the just created empty db
            String outFileName = getDatabasePath(DATABASE_NAME).getPath();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // length bytes actually read, so a short final chunk, such as 300 of 1024, is copied
            // exactly.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myInput.close();
            myOutput.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches a JSON object that maps endpoint names to URLs and stores them under the url_* keys
     * of the pref_url file. All keys go through one editor, and apply() is reached only if every
     * getString succeeds. If a single key is missing, JSONException skips the apply and nothing is
     * saved, so url_advertisement stays absent and onCreate requests the set again on the next
     * launch.
     */
    private void loadBaseURL() {
        JsonObjectRequest baseURLRequest = new JsonObjectRequest(Request.Method.GET, "https://www.company.example/base-url.php", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.pref_url), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                try {
                    editor.putString("url_registration",response.getString("registration"));
                    editor.putString("url_get_details",response.getString("getuserdetails"));
                    editor.putString("url_login",response.getString("login"));
                    editor.putString("url_forgot_pass",response.getString("forgotpass"));
                    editor.putString("url_edit_mailpass",response.getString("editemailpass"));
                    editor.putString("url_edit_personal",response.getString("editpersonal"));
                    // url_advertisement is the key onCreate tests to decide whether to fetch, so
                    // its presence stands for the whole set having been saved.
                    editor.putString("url_advertisement",response.getString("ads"));
                    editor.putString("url_news",response.getString("news"));
                    editor.putString("url_check_product",response.getString("checkproductid"));

                    editor.apply();

                    Log.i(TAG,"Base URL has been loaded");
                } catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {


            }
        })
        {
            @Override
            public Priority getPriority() {
                return priority;
            }
        };

        //Required to add request queue
        AppController.getInstance().addToRequestQueue(baseURLRequest);
    }

}
