// Stand-in for the device's package parser and signer: the package, version and minSdk of an
// archive come from the real file (parsed as Robolectric does with flags 0), and its signer is
// the release key that Host gives the installed app too.
package com.talrenia.mirrorbear.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageParserStandIn extends ShadowApplicationPackageManager {
    @Override @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0)
            info.signingInfo = Host.releaseSigning();
        return info;
    }
}
