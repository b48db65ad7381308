/*
 * Application subclass that adds no behaviour to the platform default.
 */
package com.talrafen.app;

import android.app.Application;

public class TalrafenApplication extends Application {
}
