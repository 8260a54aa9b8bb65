/*
 * Receives the call notification's button broadcasts and forwards them. Mute, unmute and hang-up
 * go to the page through AudioRoutePlugin.emit, speaker toggles the route natively, and decline
 * passes the carried call id to IncomingCalls. intent builds the matching PendingIntents.
 */
package ir.norriren.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

public class CallActionReceiver extends BroadcastReceiver {

    static final String MUTE = "mute";
    static final String UNMUTE = "unmute";
    static final String SPEAKER = "speaker";

    static final String DECLINE = "decline";
    static final String HANG_UP = "hangup";

    private static final String EXTRA_ID = "id";

    /**
     * Builds an immutable broadcast; FLAG_UPDATE_CURRENT replaces the extras of an existing
     * PendingIntent with the same request code.
     */
    static PendingIntent intent(Context context, String action, @Nullable String callId) {
        Intent intent = new Intent(context, CallActionReceiver.class).setAction(action);
        if (callId != null) {
            intent.putExtra(EXTRA_ID, callId);
        }
        // The action is part of the request code, so different actions for the same call
        // do not share one PendingIntent.
        int requestCode = (action + ":" + (callId == null ? "" : callId)).hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no action, or an action not listed below, are ignored.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case MUTE:
            case UNMUTE:
            case HANG_UP:
                AudioRoutePlugin.emit("action", action);
                break;
            case SPEAKER:
                AudioRoutePlugin.toggleSpeaker();
                break;

            case DECLINE:
                IncomingCalls.decline(context, intent.getStringExtra(EXTRA_ID));
                break;
        }
    }
}
