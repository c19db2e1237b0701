package com.evvivo.architect;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.List;

@PublicApi
public final class ArchitectStartupConfiguration extends StartupConfiguration {

    /**
     * Possible ORIGIN for using the Architect SDK for Android in 3rd party cross compiled frameworks/environment.
     */
    @PublicApi
    public static final String ORIGIN_PHONEGAP = "CORDOVA";

    /**
     * Possible ORIGIN for using the Architect SDK for Android in 3rd party cross compiled frameworks/environment.
     */
    @PublicApi
    public static final String ORIGIN_TITANIUM = "TITANIUM";

    /**
     * Possible ORIGIN for using the Architect SDK for Android in 3rd party cross compiled frameworks/environment.
     */
    @PublicApi
    public static final String ORIGIN_XAMARIN = "XAMARIN";

    /**
     * Default ORIGIN of the Architect SDK for Android.
     */
    @PublicApi
    public static final String ORIGIN_DEFAULT = "JAVASCRIPT_API";

    /**
     * Default is Geo and ImageTracking together, 0x1 | 0x2 = 0x3. featuresSet stays false until
     * setFeatures is called, so callers can tell this default from a value that was set.
     */
    private int features = Features.Geo | Features.ImageTracking;
    private boolean featuresSet = false;

    /**
     * Returns the capabilities of this architect view.
     *
     * @see Features#Geo
     * @see Features#ImageTracking
     * @see Features#InstantTracking
     * @see Features#ObjectTracking
     */
    @Deprecated
    @PublicApi
    public int getFeatures() {
        return features;
    }

    /**
     * Defines capabilities for this architect view.
     * Expects 1 or combination of multiple features from {@link Features}
     *
     * @param features 1 or combination of multiple features from {@link Features}
     */
    @Deprecated
    @PublicApi
    public void setFeatures(final int features) {
        this.features = features;
        this.featuresSet = true;
    }

    /**
     * True once setFeatures has been called, even if the value equals the default.
     */
    boolean isFeaturesSet() {
        return featuresSet;
    }

    /**
     * A null origin is invalid. Matching is exact and case-sensitive against the four constants,
     * so "cordova" is rejected while "CORDOVA" is accepted.
     */
    @PublicApi
    @Override
    public boolean isValidOrigin() {
        // create a temporary List which contains all possible origins
        final List<String> possibleOrigins = new ArrayList<>();
        possibleOrigins.add(ORIGIN_PHONEGAP);
        possibleOrigins.add(ORIGIN_TITANIUM);
        possibleOrigins.add(ORIGIN_XAMARIN);
        possibleOrigins.add(ORIGIN_DEFAULT);
        // check if current value is set and if the current origin is a valid cross compile origin
        return mOrigin != null && possibleOrigins.contains(mOrigin);
    }

    @PublicApi
    @Override
    public String getDefaultOrigin() {
        // have ORIGIN_DEFAULT as default instruction
        return ORIGIN_DEFAULT;
    }

    /**
     * Each value is a single bit so they can be OR-ed and tested with a mask, e.g. Geo |
     * InstantTracking = 0x5.
     */
    @Deprecated
    @PublicApi
    public interface Features {

        @PublicApi
        int Geo = 0x1;

        @PublicApi
        int ImageTracking = 0x2;

        @PublicApi
        int InstantTracking = 0x4;

        @PublicApi
        int ObjectTracking = 0x8;
    }
}
