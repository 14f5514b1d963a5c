// Stand-in for the Play licensing client: no licence server can be had here, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    /** Always answers dontAllow: the licence is never granted by this stand-in. */
    public void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow();
    }

    public void onDestroy()
    {
    }
}
