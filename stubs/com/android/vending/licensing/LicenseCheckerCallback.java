// Stand-in for the Play licensing client's callback interface: the members that Settings calls.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode
    {
    }
}
