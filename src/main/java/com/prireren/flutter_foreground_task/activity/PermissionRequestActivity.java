/*
 * Asks for the notification permission on API 33 and above when it is not yet granted, and closes
 * at once otherwise. After the permission dialog returns it closes whatever the result was.
 */
package com.prireren.flutter_foreground_task.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionRequestActivity extends Activity {
    private static final int REQ = 99101;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These getClass calls throw NullPointerException if either array is null.
        permissions.getClass();
        grantResults.getClass();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes regardless of request code or grant result.
        finish();
    }
}
