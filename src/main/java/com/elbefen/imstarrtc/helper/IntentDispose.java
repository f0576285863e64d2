/*
 * Builds and fires intents: broadcasts limited to this app, and activity starts with optional
 * extras.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class IntentDispose {

    /** Sends the action to this app's own receivers, with the extras when given. */
    public static void sendBroadcast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Limiting the intent to this package keeps other apps' receivers from getting it.
        intent.setPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String action) {
        sendBroadcast(context, action, null);
    }

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) intent.putExtras(extras);
        // A context that is not an Activity, such as a service or the application, has no task to
        // start into, so the new activity needs a task of its own.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode) {
        // No extras are passed here; the result comes back to the activity's onActivityResult
        // under requestCode.
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }
}
