package com.tormerio.app.framework.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the framework's and the app's activities.
 */
public class FrameworkActivity extends AppCompatActivity {
}
