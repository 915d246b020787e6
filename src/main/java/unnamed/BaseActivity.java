/*
 * Base screen that, on creation, asks for storage and camera permissions through EasyPermissions
 * and paints the status bar, then reports each resume and pause to MobclickAgent. Permission
 * results arrive in onRequestPermissionsResult, which hands them to EasyPermissions.
 * EasyPermissions then calls onPermissionsGranted or onPermissionsDenied, and the shared request
 * code 135 ties the request to the denial handling. Subclasses call initToolbar once their layout
 * is in place. On KitKat it moves the toolbar down to match the translucent status bar that
 * applyStatusBarColor sets there, then installs the toolbar as the action bar.
 */
package unnamed;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalroto.commonutil.widget.ViewFinder;
import com.jalroto.wallpaper.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * @description： 基础的 Activity，封装一些基础功能
 */

public class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * These three are requested together, and hasPermissions passes only when all of them are
     * held, so missing any one brings a request for the whole set.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    protected FragmentManager fragmentManager;
    protected Toolbar toolbar;
    protected ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestPermissions();

        // Zero selects the theme's colorPrimary.
        applyStatusBarColor(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume here pairs with onPause below, so each visible stretch of the
        // activity is counted.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation does exactly what the back button does, and returning true tells the
        // framework it was handled.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onNavigateUp() {
        // Sends the framework's own up event through the same back behaviour.
        return onSupportNavigateUp();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the result into grants and denials and calls onPermissionsGranted
        // or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only denials from this activity's own request, code 135, are handled. If the user has
        // also chosen not to be asked again, the system prompt can't appear, so the app settings
        // dialog is shown instead.
        if (requestCode == 135) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this).build().show();
            }
        }
    }

    private void requestPermissions() {
        // Nothing is requested when every permission is already held; otherwise the rationale
        // string is shown and the answer returns under code 135.
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            EasyPermissions.requestPermissions(this,
                    getResources().getString(R.string.permissions_waring_info),
                    135,
                    PERMISSIONS);
        }
    }

    /**
     * The toolbar is looked up in this activity, so call this after the content view holding
     * R.id.toolbar is set. The margin is adjusted before setSupportActionBar, and actionBar is
     * only filled in after it.
     */
    protected void initToolbar() {
        toolbar = (Toolbar) ViewFinder.findView(this, R.id.toolbar);
        adjustToolbarMargin();
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
    }

    protected void adjustToolbarMargin() {
        try {
            // This runs only on API 19 and 20, where the translucent status flag lets content draw
            // under the status bar, so the toolbar is pushed down by the status bar height. The
            // cast assumes the toolbar's parent is a LinearLayout; any other parent throws, and
            // the catch leaves the layout as it was.
            if (toolbar != null
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                ll.setMargins(0, AdUtil.getStatusBarHeight(this), 0, 0);
                toolbar.setLayoutParams(ll);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * color is a colour resource id, not a colour value, and 0 means colorPrimary. Below Lollipop
     * a tint manager paints a coloured view behind the status bar, after the bar is made
     * translucent on KitKat. From Lollipop on, the window colour is set directly. Any failure is
     * printed and swallowed.
     */
    protected void applyStatusBarColor(int color) {
        try {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WindowManager.LayoutParams localLayoutParams = window.getAttributes();
                    localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
                    window.setAttributes(localLayoutParams);
                }

                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                if (color == 0) {
                    tintManager.setStatusBarTintResource(R.color.colorPrimary);
                } else {
                    tintManager.setStatusBarTintResource(color);
                }
            } else {
                if (color == 0) {
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    window.setStatusBarColor(getResources().getColor(color));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
