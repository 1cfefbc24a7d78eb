// Stand-in for the Freshchat SDK (an outside support-chat service, not served here).
// It tells the user that chat is not available instead of opening a conversation.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.widget.Toast;

public class Freshchat {

    public static void showConversations(Context context) {
        Toast.makeText(context, "Chat is not available in this build.", Toast.LENGTH_LONG).show();
    }
}
