/*
 * Builds a plain AdRequest from the builder's defaults, with no extras added.
 */
package com.batiquin.wallpaper.utilities;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {

    public static AdRequest create(Context context) {
        return new AdRequest.Builder().build();
    }
}
