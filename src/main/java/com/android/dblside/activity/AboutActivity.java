/*
 * Shows an about screen whose header carries the settings_about title and a back button, and whose
 * text view shows the version label followed by the installed package's versionName.
 */
package com.android.dblside.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.view.HeaderLayout;

public class AboutActivity extends BaseActivity {

    protected HeaderLayout headerLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before setContentView, which the base onCreate and the next lines lead
        // to.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initHeader();
        initView();
    }

    private void initHeader() {
        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
        headerLayout.showTitle(getString(R.string.settings_about));
        headerLayout.showLeftBackButton();
    }

    private void initView() {
        TextView version = (TextView) findViewById(R.id.tv_about_version);
        version.setText(getVersion());
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        PackageManager manager;
        PackageInfo info;
        String s = "";
        try {
            manager = this.getPackageManager();
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            s = this.getString(R.string.settings_about_version) + version;
        } catch (Exception e) {
        }
        return s;
    }
}
