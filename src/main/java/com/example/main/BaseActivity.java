package com.example.main;

import android.app.Activity;

/**
 * Base class of the demo's screens.
 */
public class BaseActivity extends Activity {
}
