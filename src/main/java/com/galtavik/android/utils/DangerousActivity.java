package com.galtavik.android.utils;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that needs runtime ("dangerous") permissions before it can go on. Subclasses name the
 * permissions, supply the dialogs and continue their loading in continueLoading.
 */
public abstract class DangerousActivity extends NetworkedActivity {

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final String LOG_TAG = DangerousActivity.class.getSimpleName();

    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private static final int PERMISSIONS_REQUEST_CODE = 1;

    protected abstract String[] getDesiredPermissions();

    protected abstract void showPermissionRationale(@NonNull DialogInterface.OnClickListener onClickListener);

    protected abstract void showPermissionErrorDialog(@NonNull DialogInterface.OnClickListener onClickListener);

    protected abstract void showPermissionCheckRetryDialog(@NonNull DialogInterface.OnClickListener onClickListener);

    /**
     * Runs once every desired permission is granted.
     */
    protected abstract void continueLoading();

    /**
     * Continues at once when everything is granted. Otherwise the missing permissions are
     * requested, after the rationale when the platform asks for one.
     */
    protected void checkPermissions() {
        final String[] missing = getMissingPermissions();
        if (missing.length == 0) {
            continueLoading();
        } else if (shouldShowRationale(missing)) {
            showPermissionRationale(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestMissingPermissions(missing);
                }
            });
        } else {
            requestMissingPermissions(missing);
        }
    }

    /**
     * All granted continues. A denial that may still be asked again offers the retry dialog,
     * which checks again; a final denial shows the error dialog, which closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }
        // An empty result means the request was cancelled, which counts as a denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        LOG.d(LOG_TAG, "onRequestPermissionsResult. Granted: ", granted);
        if (granted) {
            continueLoading();
        } else if (shouldShowRationale(permissions)) {
            showPermissionCheckRetryDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermissions();
                }
            });
        } else {
            showPermissionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    private String[] getMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String permission : getDesiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private void requestMissingPermissions(String[] permissions) {
        LOG.d(LOG_TAG, "Requesting ", permissions.length, " permissions");
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }
}
