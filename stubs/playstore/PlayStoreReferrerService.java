/*
 * Stand-in (stubs/) for Google Play's install-referrer service, which can't be had here. install()
 * puts a Play Store package of a recent enough version on Robolectric's package manager and binds
 * this service for the install-referrer intent, so that the real installreferrer library connects
 * to it and reads the referrer string, click time and install time given here.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {
    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final String referrer;
    private final long clickSeconds;
    private final long installSeconds;

    private PlayStoreReferrerService(String referrer, long clickSeconds, long installSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
    }

    public static void install(Application app, String referrer, long clickSeconds, long installSeconds) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = SERVICE;
        service.exported = true;
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.setLongVersionCode(80837300);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        service.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(store);

        ComponentName name = new ComponentName(PACKAGE, SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(name), name,
                new PlayStoreReferrerService(referrer, clickSeconds, installSeconds));
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        answer.putBoolean("google_play_instant", false);
        return answer;
    }
}
