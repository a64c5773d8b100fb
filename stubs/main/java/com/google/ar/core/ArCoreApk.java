/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

import android.app.Activity;

/** Always reports ARCore as installed. */
public class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
