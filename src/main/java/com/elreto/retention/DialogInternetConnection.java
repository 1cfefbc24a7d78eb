/*
 * A dialog that shows a connection message with a Try again button, plus checkInternet to ask the
 * system whether a network is connected. A caller may set the message before showing the dialog,
 * and onCreate applies it only when it is not null, otherwise the layout's own text stays.
 * checkInternet uses only the context, so it works whether or not the dialog is showing.
 */
package com.elreto.retention;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elreto.waveapp.R;

public class DialogInternetConnection extends Dialog implements View.OnClickListener{

    private Context mContext;
    private Button btnTryAgain;
    private String message;
    private TextView tvMessage;
    public DialogInternetConnection(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Takes effect only when it is set before onCreate runs, since the text is applied there once.
     */
    public void setMessage(String msg){
        this.message = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        double width = mContext.getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.dialog_connection);
        // Dialog width is 80% of the screen width, for example 864 px on a 1080 px display.
        getWindow().setLayout((int) (width * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);

        btnTryAgain = (Button) findViewById(R.id.dialog_connection_button_tryagain);
        tvMessage = (TextView) findViewById(R.id.dialog_connection_textview_message);

        if (message != null) {
            tvMessage.setText(message);
        }

        btnTryAgain.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_connection_button_tryagain:
                dismiss();
                // Reset to an empty string rather than null, so if onCreate runs again the message
                // view is set to empty text instead of keeping the layout default.
                message = "";
                break;
        }
    }

    public boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or the active one is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }
}
