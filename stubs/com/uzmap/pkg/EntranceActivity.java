package com.uzmap.pkg;

import android.app.Activity;

/**
 * Stand-in for the APICloud app engine's entrance activity (host program), the screen that holds
 * the app's pages. The WeChat entry activities start it with their extras; it does nothing more.
 */
public class EntranceActivity extends Activity {
}
