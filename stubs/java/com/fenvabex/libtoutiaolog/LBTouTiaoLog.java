// Stand-in for the Toutiao ad-attribution reporter (com.fenvabex.libtoutiaolog), whose service can't be had here:
// it logs each purchase report.
package com.fenvabex.libtoutiaolog;

import android.util.Log;

public class LBTouTiaoLog {

    public static void setPurchase(boolean success, int amount) {
        Log.i("LBTouTiaoLog", "purchase success = " + success + ", amount = " + amount);
    }
}
