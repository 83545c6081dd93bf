/*
 * Receives the PackageInstaller result broadcast for the session committed by Updater.install and
 * turns its status into Updater's shared flags and state text, which the UI reads. Each branch
 * sets running so that the next Updater.tap behaves correctly.
 */
package com.soldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Where the in-app update reports back. PackageInstaller finishes through this broadcast;
// success means the new version is now installed.
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status yields -999, which matches no branch and ends in Updater.fail.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", -999);
        String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        if (status == -1) {
            // pending user action: hand the confirmation screen to the foreground
            Intent confirm = intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                    Updater.state = "Confirm the update on the screen";
                } catch (RuntimeException e) {
                    Updater.fail("could not open the install screen");
                }
            }
        } else if (status == 0) {
            // Status 0 is success; clearing running lets taps through again.
            Updater.running = false;
            Updater.state = "Updated";
        } else if (status == 3) {
            // Status 3 is an aborted install. ready is set again while the downloaded file stays
            // in place, so the next tap reinstalls without downloading.
            Updater.running = false;
            Updater.ready = true;
            Updater.state = "Update cancelled - tap to install";
        } else {
            // Any other status fails, using the installer's message when it supplies one.
            Updater.fail(message == null || message.length() == 0
                    ? "the installer refused the update" : message);
        }
    }
}
