/*
 * Shows the credits layout and writes the installed package's version code and name into its
 * device info text view.
 */
package net.jalrilia.fahrplan3.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import net.jalrilia.fahrplan3.R;

public class CreditsScreen extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_view);
        setTitle(R.string.credits_title);

        // Stays "unknown" when the package lookup fails; otherwise it is built as "v" plus the
        // version code, a hyphen and the version name.
        String versionInfo = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
             versionInfo = "v" + packageInfo.versionCode + "-" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView devInfo = findViewById(R.id.deviceInfo);
        devInfo.setText(versionInfo);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void afterFirstOnCreate() {
        super.afterFirstOnCreate();
    }
}
