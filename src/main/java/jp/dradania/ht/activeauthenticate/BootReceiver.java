/*
 * Starts AuthenticateService when the device finishes booting or this app is replaced, passing a
 * "reason" extra of "boot" or "update" so the two cases can be told apart.
 */
package jp.dradania.ht.activeauthenticate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * ブロードキャストレシーバー
 * BOOT_COMPLETED/MY_PACKAGE_REPLACEDを受信して、
 * サービスを起動する。
 */
public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "ActiveAServiceReceiver";

    public BootReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        // A broadcast without an action is ignored, as is any action other than the two handled
        // below.
        if (action == null) {
            return;
        }
        if(action.equals("android.intent.action.BOOT_COMPLETED"))
        {
            Intent newIntent = new Intent(context, AuthenticateService.class);
            newIntent.putExtra("reason", "boot");
            context.startService(newIntent);
        }
        else if(action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            Log.d(TAG, "package updated");
            Intent newIntent = new Intent(context, AuthenticateService.class);
            newIntent.putExtra("reason", "update");
            context.startService(newIntent);
        }

    }
}
