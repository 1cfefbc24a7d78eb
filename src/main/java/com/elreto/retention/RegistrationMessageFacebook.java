/*
 * Shows a personalised congratulations after registering through Facebook, built from the
 * "userName" extra of the starting intent, and sends the user on to the dashboard with a single
 * button.
 */
package com.elreto.retention;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elreto.waveapp.R;

public class RegistrationMessageFacebook extends Activity {

    private TextView tvCongratulations;
    private Button btnGoToDashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration_message_facebook);

        Intent iMessage = getIntent();
        // If the starting intent carries no "userName" extra this is null, and string
        // concatenation then prints it as the word null in the greeting.
        String fbName = iMessage.getStringExtra("userName");
        // The greeting is the congrats resource, a space, the name and an exclamation mark:
        // congrats text C and name N give "C N!".
        String congrats = getString(R.string.reg_succ_fb_congrats) + " " + fbName + "!";

        tvCongratulations = (TextView) findViewById(R.id.activity_registration_message_facebook_textview_congrats);
        tvCongratulations.setText(congrats);

        btnGoToDashboard = (Button) findViewById(R.id.activity_registration_message_facebook_button_goto);
        btnGoToDashboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iGoToDashboard = new Intent(RegistrationMessageFacebook.this, DashboardMain.class);
                startActivity(iGoToDashboard);
                // finish keeps this screen off the back stack, so back from the dashboard does not
                // show the greeting again.
                finish();
            }
        });
    }
}
