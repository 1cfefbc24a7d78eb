/*
 * Title-less screen that is shown when the device model is not on the accepted list, and its only
 * button finishes the activity.
 */
package com.elreto.retention;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elreto.waveapp.R;

public class DeviceNotSupportedActivity extends Activity implements View.OnClickListener {

    private Button btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_not_supported);

        btnClose = (Button) findViewById(R.id.activity_device_not_supported_button_close);
        btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id lets this one listener serve several buttons, though only the close
        // button is registered.
        switch (v.getId()) {
            case R.id.activity_device_not_supported_button_close:
                finish();
                break;
        }
    }
}
