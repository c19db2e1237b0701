package com.evvivo.common.startup;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * Settings handed to a view when it is created: the licence key and the origin of the caller.
 */
@PublicApi
public abstract class StartupConfiguration {

    /**
     * Protected so that subclasses can check it in isValidOrigin.
     */
    protected String mOrigin;

    private String mLicenseKey;

    /**
     * ArchitectView uses getOrigin only when this holds, else getDefaultOrigin.
     */
    @PublicApi
    public abstract boolean isValidOrigin();

    @PublicApi
    public abstract String getDefaultOrigin();

    @PublicApi
    public void setOrigin(final String origin) {
        mOrigin = origin;
    }

    @PublicApi
    public String getOrigin() {
        return mOrigin;
    }

    @PublicApi
    public void setLicenseKey(final String licenseKey) {
        mLicenseKey = licenseKey;
    }

    @PublicApi
    public String getLicenseKey() {
        return mLicenseKey;
    }
}
