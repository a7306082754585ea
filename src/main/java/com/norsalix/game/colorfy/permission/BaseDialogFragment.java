/*
 * Fragment counterpart of the activity base: it holds the same two singleton helpers, passes the
 * host activity and grant results to the rationale checker on a permission result, then shows a
 * long toast either way.
 */
package com.norsalix.game.colorfy.permission;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.norsalix.game.colorfy.permission.check.DefaultPermissionChecker;
import com.norsalix.game.colorfy.permission.check.PermissionChecker;
import com.norsalix.game.colorfy.permission.rationale.DefaultRationaleChecker;
import com.norsalix.game.colorfy.permission.rationale.RationaleChecker;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.talsaria.localization.LocalizedStrings;

public abstract class BaseDialogFragment extends Fragment {
    /**
     * Protected so subclasses can request permissions themselves; nothing in this class calls it.
     */
    protected PermissionChecker permissionChecker = DefaultPermissionChecker.getInstance();
    private RationaleChecker  rationaleChecker   = DefaultRationaleChecker.getInstance();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // getActivity() supplies the Activity the checker needs for rationale queries and for its
        // settings dialog.
        if (rationaleChecker.handleResult(getActivity(), permissions, grantResults)) {
            ScreenUtils.showToast(LocalizedStrings.getInstance().getString("", ""), Toast.LENGTH_LONG);
        } else {
            ScreenUtils.showToast(LocalizedStrings.getInstance().getString("", ""), Toast.LENGTH_LONG);
        }
    }
}
