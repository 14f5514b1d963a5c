// Stand-in for the Play licensing client's obfuscator: Settings only hands it to the policy.
package com.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
