/*
 * Abstract activity base that asks for the shared permission list through the default checker.
 * When the system reports back, the default rationale checker inspects the grant results and a
 * long toast is shown. Both helpers are singletons fetched when the instance is built.
 */
package com.norsalix.game.colorfy.permission;

import android.widget.Toast;

import com.tormerio.app.framework.activity.FrameworkActivity;
import com.norsalix.game.colorfy.permission.check.DefaultPermissionChecker;
import com.norsalix.game.colorfy.permission.check.PermissionChecker;
import com.norsalix.game.colorfy.permission.rationale.DefaultRationaleChecker;
import com.norsalix.game.colorfy.permission.rationale.RationaleChecker;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.talsaria.localization.LocalizedStrings;

public abstract class BaseActivity extends FrameworkActivity {

    private PermissionChecker permissionChecker  = DefaultPermissionChecker.getInstance();
    private RationaleChecker  rationaleChecker   = DefaultRationaleChecker.getInstance();

    /**
     * Returns true at once when nothing is missing. Otherwise the system dialog is launched for
     * the missing entries and false is returned, and the outcome arrives later in
     * onRequestPermissionsResult.
     */
    public final boolean requestPermissions() {
        return permissionChecker.checkPermissions(this, ShareStrings.permissions, ShareSource.REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (rationaleChecker.handleResult(this, permissions, grantResults)) {
            ScreenUtils.showToast(LocalizedStrings.getInstance().getString("", ""), Toast.LENGTH_LONG);
        } else {
            ScreenUtils.showToast(LocalizedStrings.getInstance().getString("", ""), Toast.LENGTH_LONG);
        }
    }
}
