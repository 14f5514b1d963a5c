// Stand-in for the Play licensing client's obfuscator: holds what it is given; nothing here reads it back.
package com.android.vending.licensing;

public class AESObfuscator
{
    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
