/*
 * Application class that installs MultiDex when its base context is attached, so classes in
 * secondary dex files can load on older Android versions.
 */
package com.torsatix.game.unity;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class UnityMulitDexApplication extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
