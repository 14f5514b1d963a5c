// Stand-in for the Play licensing client's policy: no licence server can be reached, so there is nothing to keep.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
