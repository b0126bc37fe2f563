/*
 * Holds the whole infection-control status payload that Gson fills from JSON, covering vaccine,
 * testing and screening state, banners, links, organization details and PDF info. fetchStatus
 * builds the web service that returns it, and the view model then stores the web service's failed
 * organizations on it. A few fields are patched after loading through setters, which change this
 * instance in place. The has helpers derive yes-or-no answers from the vaccine and test lists and
 * treat a null or empty list as false. The banner and non-scored screening getters substitute a
 * default for null.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Class for representing IC status info returned from the backend. Also exposes methods to fetch said status info.
 */
public class InfectionControlStatus implements Serializable
{
    /**
     * Primitive flags and counts in this class stay false or 0 when the JSON omits their keys.
     */
    @SerializedName("TestResultHealthCardAvailable")
    private boolean testResultHealthCardAvailable;
    @SerializedName("VaccinationHealthCardBanner")
    private BannerType vaccinationHealthCardBanner;
    @SerializedName("TestResultHealthCardBanner")
    private BannerType testResultHealthCardBanner;
    @SerializedName("HealthWalletLink")
    private ResourceLink healthWalletLink;
    @SerializedName("QueryInfo")
    private QueryInfo queryInfo;
    @SerializedName("CanReconcileDirectly")
    private boolean canReconcileDirectly;
    @SerializedName("VaccineQuestionnaireEpicHttp")
    private String vaccineQuestionnaireEpicHttp;
    @SerializedName("HasPendingPatientUpdate")
    private boolean hasPendingPatientUpdate;
    @SerializedName("CovidDisplayOptions")
    private CovidDisplayOptions covidDisplayOptions;
    @SerializedName("PatientDisplayName")
    private String patientDisplayName;
    @SerializedName("PatientDOB")
    private String patientDob;
    /**
     * Null when absent; hasVaccineStatus tests for that, while getVaccineStatus passes the value
     * on unchanged.
     */
    @SerializedName("VaccineStatus")
    private VaccineStatus vaccineStatus;
    /**
     * Raw counts from the server; nothing in this class checks the administered count against the
     * required count.
     */
    @SerializedName("VaccineDosesAdministered")
    private int vaccineDosesAdministered;
    @SerializedName("VaccineDosesRequired")
    private int vaccineDosesRequired;
    @SerializedName("AdministeredVaccines")
    private List<AdministeredVaccine> administeredVaccines;
    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo vaccineStatusOrganizationInfo;
    @SerializedName("NextVaccineDueDate")
    private String nextVaccineDueDate;
    @SerializedName("ShowVaccineGreenLight")
    private boolean showVaccineGreenLight;
    @SerializedName("TestingStatus")
    private TestingStatus testingStatus;
    @SerializedName("SupportingTestResults")
    private List<SupportingTestResult> supportingTestResults;
    @SerializedName("HasMoreResults")
    private boolean hasMoreResults;
    @SerializedName("ScreeningStatus")
    private ScreeningStatus screeningStatus;
    @SerializedName("NonScoredScreeningStatus")
    private NonScoredScreeningStatus nonScoredScreeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    @SerializedName("ScreeningAnswerDateISO")
    private String screeningAnswerDateIso;
    @SerializedName("ScreeningAnswerHoursAgo")
    private int screeningAnswerHoursAgo;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;
    @SerializedName("PreviousScreeningSubmissions")
    private List<PreviousScreeningSubmission> previousScreeningSubmissions;
    @SerializedName("ResourceLinks")
    private List<ResourceLink> resourceLinks;
    @SerializedName("EmergencyPhoneNumber")
    private String emergencyPhoneNumber;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    /**
     * This field has no SerializedName, so Gson would match a JSON key spelled like the field. The
     * view model overwrites it after each successful load with the web service's failed
     * organizations.
     */
    private List<PEOrganizationInfo> organizationInfos;
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;
    @SerializedName("CanDownloadPDF")
    private boolean canDownloadPdf;
    @SerializedName("VaccinationHealthCardAvailable")
    private boolean vaccinationHealthCardAvailable;

    /**
     * Passes the platform name "Android" and true to the provider; the cast to the status type is
     * unchecked.
     */
    public static WebService<InfectionControlStatus> fetchStatus(PatientContext context)
    {
        return (WebService<InfectionControlStatus>) InfectionControlServiceProvider.getInstance().getCovidStatus(context, "Android", true);
    }

    public String getVaccineQuestionnaireEpicHttp()
    {
        return vaccineQuestionnaireEpicHttp;
    }

    public VaccineStatus getVaccineStatus()
    {
        return vaccineStatus;
    }

    public PEOrganizationInfo getVaccineStatusOrganizationInfo()
    {
        return vaccineStatusOrganizationInfo;
    }

    /**
     * Returns on the first entry whose status is Detected or NotDetected, the same pair that
     * TestingStatus.isResulted accepts, and a null status counts as not resulted. Example:
     * [Pending, NotDetected] gives true, while [Pending, Unknown] gives false.
     */
    public boolean hasResultedTests()
    {
        if (supportingTestResults == null || supportingTestResults.isEmpty()) return false;
        for (SupportingTestResult test : supportingTestResults)
        {
            if (test.getStatus() == TestingStatus.Detected || test.getStatus() == TestingStatus.NotDetected) return true;
        }
        return false;
    }

    public boolean isHasPendingPatientUpdate()
    {
        return hasPendingPatientUpdate;
    }

    /**
     * True as soon as any entry's isAdministered returns true; a null or empty list gives false
     * without iterating.
     */
    public boolean hasAdministeredVaccine()
    {
        if (administeredVaccines == null || administeredVaccines.isEmpty()) return false;
        for (AdministeredVaccine vaccine : administeredVaccines)
        {
            if (vaccine.isAdministered()) return true;
        }
        return false;
    }

    /**
     * True unless StringUtils.isNullOrWhiteSpace judges the screening link null or blank.
     */
    public boolean hasScreeningLink()
    {
        return !StringUtils.isNullOrWhiteSpace(getScreeningEpicHttp());
    }

    /**
     * True when at least one entry reports isComplete as false, even if the others are complete; a
     * null or empty list gives false.
     */
    public boolean hasIncompleteVaccine()
    {
        if (administeredVaccines == null || administeredVaccines.isEmpty()) return false;
        for (AdministeredVaccine vaccine : administeredVaccines)
        {
            if (!vaccine.isComplete()) return true;
        }
        return false;
    }

    public boolean hasVaccineStatus()
    {
        return vaccineStatus != null;
    }

    /**
     * Counts entries that are both counted and complete. Unlike the has helpers, this loop has no
     * null guard, so call it only when getAdministeredVaccines is non-null. Example: one entry
     * complete and counted, one complete but not counted, and one counted but incomplete give 1.
     */
    public int countFullyVaccinated()
    {
        int count = 0;
        for (AdministeredVaccine vaccine : administeredVaccines)
        {
            if (vaccine.isCounted() && vaccine.isComplete()) count++;
        }
        return count;
    }

    public boolean isShowVaccineGreenLight()
    {
        return showVaccineGreenLight;
    }

    public boolean isTestResultHealthCardAvailable()
    {
        return testResultHealthCardAvailable;
    }

    public boolean isVaccinationHealthCardAvailable()
    {
        return vaccinationHealthCardAvailable;
    }

    /**
     * Each setter replaces the deserialized value on this same instance, so every holder of the
     * object sees the change, but nothing is re-published to LiveData observers.
     */
    public void setVaccinePdfInfo(VaccinePdfInfo vaccinePdfInfo)
    {
        this.vaccinePdfInfo = vaccinePdfInfo;
    }

    public void setQueryInfo(QueryInfo queryInfo)
    {
        this.queryInfo = queryInfo;
    }

    public void setOrganizationInfos(List<PEOrganizationInfo> organizationInfos)
    {
        this.organizationInfos = organizationInfos;
    }

    public boolean isCanDownloadPdf()
    {
        return canDownloadPdf;
    }

    public boolean isCanReconcileDirectly()
    {
        return canReconcileDirectly;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in the has
     * helpers and in countFullyVaccinated.
     */
    public List<AdministeredVaccine> getAdministeredVaccines()
    {
        return administeredVaccines;
    }

    public CovidDisplayOptions getCovidDisplayOptions()
    {
        return covidDisplayOptions;
    }

    public String getEmergencyPhoneNumber()
    {
        return emergencyPhoneNumber;
    }

    public List<PEOrganizationInfo> getOrganizationInfos()
    {
        return organizationInfos;
    }

    public ResourceLink getHealthWalletLink()
    {
        return healthWalletLink;
    }

    /**
     * Parses the stored string through DateUtil on each call rather than keeping a Date;
     * getPatientDob works the same way.
     */
    public Date getNextVaccineDueDate()
    {
        return DateUtil.getDateFromServerDateFormat(nextVaccineDueDate);
    }

    /**
     * Never returns null: a missing value becomes ScreenedError, the constant for code 0.
     */
    public NonScoredScreeningStatus getNonScoredScreeningStatus()
    {
        return (nonScoredScreeningStatus != null) ? nonScoredScreeningStatus : NonScoredScreeningStatus.ScreenedError;
    }

    public PEOrganizationInfo getOrganizationInfo()
    {
        return organizationInfo;
    }

    public Date getPatientDob()
    {
        return DateUtil.getDateFromServerDateFormat(patientDob);
    }

    public String getPatientDisplayName()
    {
        return patientDisplayName;
    }

    public List<PreviousScreeningSubmission> getPreviousScreeningSubmissions()
    {
        return previousScreeningSubmissions;
    }

    public QueryInfo getQueryInfo()
    {
        return queryInfo;
    }

    public List<ResourceLink> getResourceLinks()
    {
        return resourceLinks;
    }

    /**
     * Server-supplied hour count, 0 when absent; nothing here computes it from
     * screeningAnswerDateIso.
     */
    public int getScreeningAnswerHoursAgo()
    {
        return screeningAnswerHoursAgo;
    }

    public String getScreeningEpicHttp()
    {
        return screeningEpicHttp;
    }

    public ScreeningStatus getScreeningStatus()
    {
        return screeningStatus;
    }

    public String getScreeningStatusDescription()
    {
        return screeningStatusDescription;
    }

    public List<SupportingTestResult> getSupportingTestResults()
    {
        return supportingTestResults;
    }

    /**
     * A missing banner value falls back to NoBanner, so callers can compare without a null check;
     * getVaccinationHealthCardBanner follows the same rule.
     */
    public BannerType getTestResultHealthCardBanner()
    {
        return (testResultHealthCardBanner != null) ? testResultHealthCardBanner : BannerType.NoBanner;
    }

    public TestingStatus getTestingStatus()
    {
        return testingStatus;
    }

    public BannerType getVaccinationHealthCardBanner()
    {
        return (vaccinationHealthCardBanner != null) ? vaccinationHealthCardBanner : BannerType.NoBanner;
    }

    public int getVaccineDosesAdministered()
    {
        return vaccineDosesAdministered;
    }

    public int getVaccineDosesRequired()
    {
        return vaccineDosesRequired;
    }

    public VaccinePdfInfo getVaccinePdfInfo()
    {
        return vaccinePdfInfo;
    }
}
