// Stand-in for the Google Mobile Ads SDK: serves no ad.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Targeting extras for a request; the stand-in serves no ad, so nothing reads them.
 */
public final class AdMobExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
