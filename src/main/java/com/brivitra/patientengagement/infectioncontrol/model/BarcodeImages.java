/*
 * Holds barcode images as raw byte arrays for vaccines and for test results, plus a learn-more
 * link, and turns those bytes into bitmaps. fetchBarcodes builds the web service that yields an
 * instance, and decodeBitmap is then applied to each byte array from either list.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Contains barcode images for either vaccines or test results.
 */
public class BarcodeImages implements Serializable
{
    @SerializedName("VaccineBarcodes")
    private List<byte[]> vaccineBarcodes;
    @SerializedName("TestResultsBarcodes")
    private List<byte[]> testResultsBarcodes;
    @SerializedName("LearnMoreLink")
    private ResourceLink learnMoreLink;

    /**
     * Always passes true as the second argument. The organization ids go through to the provider
     * unchanged.
     */
    public static WebService<BarcodeImages> fetchBarcodes(PatientContext context, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId)
    {
        // The cast is unchecked, so if the provider returned a service of another result type, the
        // failure would only appear where the result is used.
        return (WebService<BarcodeImages>) InfectionControlServiceProvider.getInstance().getCovidBarcode(context, true, isVaccineExternal, vaccineOrganizationId, isTestResultExternal, testResultsOrganizationId);
    }

    /**
     * bytes must be non-null, since its length is read; BitmapFactory returns null when the data
     * cannot be decoded.
     */
    public static Bitmap decodeBitmap(byte[] bytes)
    {
        // RGB_565 keeps 16 bits per pixel with no alpha channel, half the memory of ARGB_8888.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decode without dithering or density scaling
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = false;
        opts.inScaled = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    public ResourceLink getLearnMoreLink()
    {
        return learnMoreLink;
    }

    public List<byte[]> getTestResultsBarcodes()
    {
        return testResultsBarcodes;
    }

    public List<byte[]> getVaccineBarcodes()
    {
        return vaccineBarcodes;
    }
}
