package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission requests. The answer reaches the activity's onRequestPermissionsResult with
 * the given request code.
 */
public class PermissionHelper {

    /**
     * Asks for the permissions. The rationale is shown with the request when the user has refused
     * before, or always when alwaysExplain is true.
     */
    public static void request(Activity activity, int requestCode, int rationaleRes,
                               String[] permissions, boolean alwaysExplain) {
        boolean explain = alwaysExplain;
        for (String permission : permissions)
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        if (explain)
            Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when permission is among the answered permissions and was granted.
     */
    public static boolean isGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(permission))
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }
}
