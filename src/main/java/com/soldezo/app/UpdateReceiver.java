/*
 * Receives the PackageInstaller result broadcast for the session committed by Updater.install and
 * turns its status into Updater's shared flags and state text, which the UI reads. Each branch
 * sets running so that the next Updater.tap behaves correctly.
 */
package com.soldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Where the in-app update reports back. PackageInstaller finishes through this broadcast;
// success means the new version is now installed.
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status yields -999, which matches no branch and ends in Updater.fail.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // pending user action: hand the confirmation screen to the foreground
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                    Updater.state = "Confirm the update on the screen";
                } catch (RuntimeException e) {
                    Updater.fail("could not open the install screen");
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Clearing running lets taps through again.
            Updater.running = false;
            Updater.state = "Updated";
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // An aborted install sets ready again while the downloaded file stays in place, so the
            // next tap reinstalls without downloading.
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
