/*
 * Sorts each incoming broadcast by its extras and forwards it to one OnCloudMessageReceived
 * callback. It checks the extras in a fixed order: a "Message" extra means a chat message;
 * otherwise a null "InviteId" means an answer to an invite; otherwise the broadcast is a new
 * invite. Any exception, such as missing extras or a null listener, is caught and ignored, so that
 * broadcast is dropped silently.
 */
package app.quarebex.obj.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.quarebex.obj.interfaces.OnCloudMessageReceived;

public class NotificationReceiver extends BroadcastReceiver {

    private OnCloudMessageReceived listener;

    /**
     * With no listener, every dispatch throws and is swallowed by the catch below.
     */
    public NotificationReceiver() {}

    public NotificationReceiver(OnCloudMessageReceived listener){
        this.listener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The message values go out in a fixed order, FromUid, Message, Time, ChatId, and
            // onMessage implementations must read the array by that order.
            if ( intent.getExtras().getString("Message") != null) {
                //This is a message
                listener.onMessage(new String[]{
                        intent.getExtras().getString("FromUid"),
                        intent.getExtras().getString("Message"),
                        intent.getExtras().getString("Time"),
                        intent.getExtras().getString("ChatId")
                });
            } else {
                // An answer to an invite is recognised only by the absence of InviteId.
                if (intent.getExtras().getString("InviteId") == null){
                    // Any Acceptance value other than "true" counts as a denial. A missing
                    // Acceptance throws NullPointerException, which the catch below swallows.
                    if (intent.getExtras().getString("Acceptance").equals("true")){
                        //Is invite accepted
                        listener.onInviteAccepted(intent.getExtras().getString("ResultId"),
                                intent.getExtras().getString("ChatId"));
                    } else {
                        //Is it denied?
                        listener.onInviteDenied(intent.getExtras().getString("ResultId"));
                    }
                } else {
                    //This is an invite
                    listener.onNotification(intent.getExtras().getString("InviteId"));
                }

            }
        } catch (Exception ignored){

        }

    }
}
