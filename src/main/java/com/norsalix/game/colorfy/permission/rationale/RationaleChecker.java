/*
 * Contract for reacting to the grant results a permission request delivers to an activity.
 */
package com.norsalix.game.colorfy.permission.rationale;

import android.app.Activity;

public interface RationaleChecker {
    boolean handleResult(Activity activity, String[] permissions, int[] grantResults);
}
