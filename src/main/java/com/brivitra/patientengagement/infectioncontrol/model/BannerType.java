/*
 * Maps the integer banner codes used in JSON to enum constants, both through Gson's per-constant
 * names and through fromValue for raw ints, and groups the two partial cases.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Contains all possible combinations of vaccine/testing supported banners
 */
public enum BannerType
{
    @SerializedName("0")
    NoBanner(0),
    @SerializedName("1")
    OrgUnsupportedBanner(1),
    @SerializedName("2")
    AllUnavailableBanner(2),
    @SerializedName("3")
    SomeUnavailableBanner(3),
    @SerializedName("4")
    AllUnreconciledBanner(4),
    @SerializedName("5")
    SomeUnreconciledBanner(5);

    private int _value;

    BannerType(int value)
    {
        _value = value;
    }

    /**
     * Scans values() in order; an unmatched code such as 6 yields null, so callers must handle
     * null themselves.
     */
    public static BannerType fromValue(int value)
    {
        for (BannerType status : BannerType.values())
        {
            if (status.getValue() == value) return status;
        }
        // Default to null if no match found
        return null;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * True only for SomeUnavailableBanner and SomeUnreconciledBanner; NoBanner,
     * OrgUnsupportedBanner and both All variants give false.
     */
    public boolean isPartialGeneration()
    {
        return this == SomeUnavailableBanner || this == SomeUnreconciledBanner;
    }
}
