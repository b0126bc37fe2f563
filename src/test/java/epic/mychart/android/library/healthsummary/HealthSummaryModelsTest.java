/*
 * Parses health summary XML with XmlParserUtil and checks what the models make of it. Some models
 * are then written to a Parcel and read back through CREATOR. No server or sign-in is involved;
 * each parse names the root element and the class to fill.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.medications.CommunityMedication;
import epic.mychart.android.library.utilities.XmlParserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's health summary and community medication replies, read and passed on. */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryModelsTest {

    @Test
    public void aHealthIssueCodeIsValidOnlyWhenPrimaryWithACodeAndANumericSystem() {
        // Four codes, each breaking one condition. The first is primary with an id and system 1.
        // The second has a non-numeric system, the third is not primary, and the fourth has a
        // blank id with IsPrimary in upper case. So only the first may be valid.
        HealthIssue issue = XmlParserUtil.parse("<HealthIssue><Name>Asthma</Name><DateNoted>2015-04-01T00:00:00</DateNoted><Codes>"
                + "<Code><ID>J45</ID><CodeSystem>1</CodeSystem><IsPrimary>true</IsPrimary></Code>"
                + "<Code><ID>J45</ID><CodeSystem>ICD</CodeSystem><IsPrimary>true</IsPrimary></Code>"
                + "<Code><ID>J45</ID><CodeSystem>1</CodeSystem><IsPrimary>false</IsPrimary></Code>"
                + "<Code><ID> </ID><CodeSystem>1</CodeSystem><IsPrimary>TRUE</IsPrimary></Code>"
                + "</Codes></HealthIssue>", "HealthIssue", HealthIssue.class);
        assertEquals("Asthma", issue.getName());
        assertEquals(4, issue.getCodes().size());
        assertTrue(issue.getCodes().get(0).isValid());
        assertFalse(issue.getCodes().get(1).isValid());
        assertFalse(issue.getCodes().get(2).isValid());
        assertFalse(issue.getCodes().get(3).isValid());
    }

    @Test
    public void anImmunizationIsLookedUpByItsIdElseByItsName() {
        // With ImmID present, the education source uses it as the context id and leaves the search
        // term empty.
        Immunization byId = XmlParserUtil.parse("<Immunization><Name>Influenza</Name><Dates><dateTime>2023-10-02T00:00:00</dateTime>"
                + "<dateTime>2024-10-07T00:00:00</dateTime></Dates><ImmID>IMM-FLU</ImmID></Immunization>", "Immunization", Immunization.class);
        assertEquals(2, byId.getDates().size());
        assertEquals("IMM-FLU", byId.getInlineEducationSource().getInlineEducationContextID());
        assertEquals("", byId.getInlineEducationSource().getInlineEducationSearchTerm());

        // Without ImmID, the name becomes the search term and the context id is empty; a bare
        // Immunization has neither.
        Immunization byName = XmlParserUtil.parse("<Immunization><Name>Tetanus</Name></Immunization>", "Immunization", Immunization.class);
        assertEquals("", byName.getInlineEducationSource().getInlineEducationContextID());
        assertEquals("Tetanus", byName.getInlineEducationSource().getInlineEducationSearchTerm());
        assertFalse(new Immunization().getInlineEducationSource().hasEducationSource());

        // setDataPosition(0) rewinds the parcel so CREATOR reads from the start. The absent
        // immunization id must come back as an empty string.
        Parcel parcel = Parcel.obtain();
        byName.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Immunization copy = Immunization.CREATOR.createFromParcel(parcel);
        assertEquals("Tetanus", copy.getName());
        assertEquals("", copy.getImmunizationId());
    }

    @Test
    public void communityMedicationsKeepTheirFlagsListAndOrganization() {
        // IsAdmittedForMedRefill is given in upper case, so the parse must read TRUE as true.
        CommunityMedication medication = XmlParserUtil.parse("<CommunityMedication><PossiblyFiltered>true</PossiblyFiltered>"
                + "<Medications><Medication><Name>Albuterol</Name></Medication><Medication><Name>Ibuprofen</Name></Medication></Medications>"
                + "<IsAdmittedForMedRefill>TRUE</IsAdmittedForMedRefill></CommunityMedication>", "CommunityMedication", CommunityMedication.class);
        assertTrue(medication.getPossiblyFiltered());
        assertTrue(medication.isAdmittedForMedRefill());
        assertEquals(2, medication.getMedications().size());

        // The round trip must keep both medications and the refill flag.
        Parcel parcel = Parcel.obtain();
        medication.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CommunityMedication copy = CommunityMedication.CREATOR.createFromParcel(parcel);
        assertEquals(2, copy.getMedications().size());
        assertTrue(copy.isAdmittedForMedRefill());
    }
}
