/*
 * A screen that hosts a fragment with a Facebook Like button, plus a Later button that just
 * finishes the activity. The SDK is initialized and app activation is logged before the callback
 * manager is created. Every activity result is passed to that manager. When a Like dialog result
 * comes back with RESULT_OK, the liked state is stored as the boolean "fbLike" in the default
 * shared preferences.
 */
package com.elreto.retention;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elreto.waveapp.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class LikeOnFacebookActivity extends AppCompatActivity implements View.OnClickListener {

    private CallbackManager callbackManager;
    private Button btnLater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_like_on_fb);

        // SDK initialization must come before the event logging and callback-manager calls that
        // follow it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        callbackManager = CallbackManager.Factory.create();

        // A recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_like_frame, LikeOnFacebookFragment.newInstance(),"Like")
                    .commit();
        }

        btnLater = (Button) findViewById(R.id.likeonfacebook_button_later);
        btnLater.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwarding lets the SDK process its own results before the Like check below reads them.
        callbackManager.onActivityResult(requestCode, responseCode, intent);

        // Only a successful Like dialog result is examined here, and every other result is only
        // forwarded.
        if (responseCode == Activity.RESULT_OK &&
                "com.facebook.platform.action.request.LIKE_DIALOG".equals(intent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"))) {

            Bundle results = intent.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
            if (results != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // The stored flag mirrors object_is_liked, and a missing key reads as false, so it
                // stores false.
                if (results.getBoolean("object_is_liked")) {
                    prefsEditor.putBoolean("fbLike", true);
                } else {
                    prefsEditor.putBoolean("fbLike", false);
                }

                prefsEditor.apply();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.likeonfacebook_button_later:
                finish();
                break;
        }

    }

}
