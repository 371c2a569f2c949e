package com.obnonix.fakecall.Activity;

import android.app.Activity;

/**
 * Base of the app's screens; they keep the platform's default action bar.
 */
public class Dask_FcActionBarActivity extends Activity {
}
