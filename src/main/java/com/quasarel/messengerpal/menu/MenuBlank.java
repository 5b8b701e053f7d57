package com.quasarel.messengerpal.menu;

import android.app.Activity;

/**
 * The empty content of the hidden first tab.
 */
public class MenuBlank extends Activity {
}
