/*
 * Shows the start screen's three choices and sends the user on from each one. Log in and Register
 * start their activities directly. Facebook starts a Facebook login asking for public_profile and
 * email. That login returns through onActivityResult into callbackManager, whose callback fetches
 * the user's name and e-mail and hands them to the host activity's changeActivity with
 * RegistrationActivity. The static mInstance, set when the view is created and cleared when it is
 * destroyed, lets other code call hideSignUp without holding a reference to the fragment.
 */
package com.elreto.retention;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elreto.waveapp.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login options of the start screen: Log in, Register and Sign up with Facebook.
 */
public class AdvertisementFragmentOptions extends Fragment implements View.OnClickListener {

    private static final String TAG = AdvertisementFragmentOptions.class.getSimpleName();

    // The shown instance, for hideSignUp
    private static AdvertisementFragmentOptions mInstance;

    private View rootView;
    private Button btnLogin, btnRegister, btnFacebook;

    //Facebook Callback Manager
    private CallbackManager callbackManager;

    public static AdvertisementFragmentOptions newInstance() {
        return new AdvertisementFragmentOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_advertisement_options, container, false);

        btnLogin = (Button) rootView.findViewById(R.id.fragment_advertisement_options_button_login);
        btnRegister = (Button) rootView.findViewById(R.id.fragment_advertisement_options_button_register);
        btnFacebook = (Button) rootView.findViewById(R.id.fragment_advertisement_options_button_facebook);

        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

        // A new manager is made and registered on every view creation; onActivityResult must
        // forward to this same instance, or the FacebookCallback below never runs.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestUserData(loginResult);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Facebook login failed: " + error.getMessage());
            }
        });

        // Set only after the buttons are found, so hideSignUp never sees this instance with null
        // button fields.
        mInstance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Another instance may already have replaced mInstance in its own onCreateView; the check
        // keeps this one's teardown from clearing it.
        if (mInstance == this) {
            mInstance = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen reports back as an activity result, so this forwarding is what
        // lets the registered callback fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_advertisement_options_button_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.fragment_advertisement_options_button_register:
                startActivity(new Intent(getActivity(), RegistrationActivity.class));
                break;
            case R.id.fragment_advertisement_options_button_facebook:
                // Passing the fragment rather than the activity routes the login result to this
                // fragment's onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
        }
    }

    // Asks Facebook for the user's name and e-mail and opens the registration form with them
    private void requestUserData(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // object is null when the Graph request failed, and getActivity is null
                        // once the fragment has been detached while waiting; in both cases nothing
                        // happens. The cast requires the host to be AdvertisementActivity.
                        if (object != null && getActivity() != null) {
                            ((AdvertisementActivity) getActivity()).changeActivity(RegistrationActivity.class, object.toString());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the answer to these three fields; the resulting JSON string is exactly what
        // changeActivity receives.
        parameters.putString("fields", "first_name,last_name,email");
        request.setParameters(parameters);
        // The answer arrives later through the callback above, so the fragment may have been
        // detached by then.
        request.executeAsync();
    }

    /**
     * Hides the Register and Facebook sign-up buttons of the shown options, if any.
     */
    public static void hideSignUp() {
        // Does nothing when no options view is showing. The hidden state is not remembered, so a
        // view created afterwards shows both buttons again.
        if (mInstance != null && mInstance.rootView != null) {
            mInstance.btnRegister.setVisibility(View.GONE);
            mInstance.btnFacebook.setVisibility(View.GONE);
        }
    }
}
