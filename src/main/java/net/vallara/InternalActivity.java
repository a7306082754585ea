package net.vallara;

import android.app.Activity;

/**
 * Base of the ad SDK's own activities, which do not count for the app's sessions.
 */
public class InternalActivity extends Activity {
}
