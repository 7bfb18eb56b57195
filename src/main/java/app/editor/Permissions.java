package app.editor;

import android.app.Activity;

public abstract class Permissions {

  /**
   * Asks for the permissions with request code 0, which MainActivity.onRequestPermissionsResult
   * reads.
   */
  public static void request(Activity activity, String[] permissions) {
    activity.requestPermissions(permissions, 0);
  }
}
