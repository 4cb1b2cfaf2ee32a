/*
 * Asks for notification permission on Android 13 and later, then starts RideForegroundService as a
 * foreground service, without waiting for the user's answer.
 */
package com.privano.passangerrun;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        ContextCompat.startForegroundService(this, new Intent(this, RideForegroundService.class));
    }
}
