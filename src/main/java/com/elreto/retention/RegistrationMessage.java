/*
 * Shows the confirmation screen after registration, with a single button that leads to the
 * dashboard.
 */
package com.elreto.retention;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.elreto.waveapp.R;

public class RegistrationMessage extends Activity {

    private Button btnGoToDashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title bar has to be removed before setContentView; requesting a window feature after
        // the content is set throws.
        setContentView(R.layout.activity_registration_message);

        btnGoToDashboard = (Button) findViewById(R.id.activity_registration_message_button_goto);
        btnGoToDashboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iGoToDashboard = new Intent(RegistrationMessage.this, DashboardMain.class);
                startActivity(iGoToDashboard);
                // finish drops this screen from the back stack, so pressing back on the dashboard
                // does not return to the confirmation.
                finish();
            }
        });
    }
}
