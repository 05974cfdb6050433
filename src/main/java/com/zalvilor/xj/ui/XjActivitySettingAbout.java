/*
 * Shows the installed package's version on a title-less about screen, reading versionName and
 * versionCode from the PackageManager in onCreate, writing them into two labels and finishing the
 * activity when the back button is pressed.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvilor.xj.R;

public class XjActivitySettingAbout extends Activity
{
    Context mCtx = null;
    Boolean mEnabledAppUpdate = false;
    String mVersionName = "";
    String mVersionCode = "";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.layout_setting_about);

        mCtx = this;

        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // The name is cut at underscores. For versionName "2.1_beta" and versionCode 7, the
            // first label gets the prefix plus "2.1" and the second gets "beta VD7".
            String []version = pinfo.versionName.split ("_");
            mVersionName = "当前版本" + version [0];
            mVersionCode = version[1] + " " + String.format("VD%d", pinfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        TextView textVersion = (TextView) findViewById (R.id.about_app_version);
        textVersion.setText (mVersionName);
        TextView textVerCode = (TextView) findViewById (R.id.about_version_code);
        textVerCode.setText (mVersionCode);

        Button btnBack = (Button) findViewById (R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Activity activity = (Activity)mCtx;
                activity.finish();
            }
        });
    }

}
