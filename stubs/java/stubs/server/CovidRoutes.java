// Stand-in for the portal's COVID status (infection control) and bedside "Now" services and its
// restricted-access tokens, computed from stubs/data/covid.json and patient.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class CovidRoutes {
    private static final String BASE = "/MyChart/";
    // ReconciliationStatus values of a dose
    private static final int RECONCILED = 0, PENDING = 1, UNRECONCILED = 2, VERIFIED = 3, DELETED = 4;
    private static final int PDF_POLLS = 2;
    private static final int REGISTRY_POLLS = 2;

    /** Each sign-in's view of the records, changed by its calls: token -> patient id -> record. */
    private static final Map<String, Map<String, JsonObject>> RECORDS = new ConcurrentHashMap<>();
    /** Restricted-access tokens handed out: token -> user id. */
    static final Map<String, String> RESTRICTED_TOKENS = new ConcurrentHashMap<>();
    /** Generated vaccination record PDFs: document id -> file. */
    static final Map<String, byte[]> DOCUMENTS = new ConcurrentHashMap<>();

    private CovidRoutes() {
    }

    public static void register() {
        StubServer.route(BASE, CovidRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String path = request.path;
        if (path.startsWith(BASE + "Documents/")) {
            byte[] pdf = DOCUMENTS.get(path.substring((BASE + "Documents/").length()));
            if (pdf == null) {
                return false;
            }
            response.send(200, "application/pdf", "");
            response.body = pdf;
            return true;
        }
        String[] parts = path.split("/");
        if (parts.length < 5 || !(path.contains("/InfectionControl/") || path.contains("/MyChartNow/") || path.contains("/Authentication/"))) {
            return false;
        }
        String call = parts[parts.length - 1];
        JsonObject body = request.body.isEmpty() ? new JsonObject() : new JsonParser().parse(request.body).getAsJsonObject();
        if (path.contains("/Authentication/")) {
            return restrictedAccess(call, request, body, response);
        }
        String user = StubServer.userOf(request);
        if (user == null) {
            return CoreRoutes.envelopeError(response, "Not signed in");
        }
        String patientId = patientId(parts[parts.length - 3]);
        if (path.contains("/MyChartNow/")) {
            return "GetNowActivities".equals(call) && nowActivities(patientId, body, response);
        }
        JsonObject record = records(request.header("Authorization")).get(patientId);
        if (record == null) {
            return CoreRoutes.envelopeError(response, "No such patient");
        }
        switch (call) {
            case "GetCovidStatus":
                if (record.has("UnreachableOrganizations")) {
                    JsonArray unreachable = new JsonArray();
                    for (JsonElement id : record.getAsJsonArray("UnreachableOrganizations")) {
                        unreachable.add(organization(id.getAsString()));
                    }
                    response.headers.put("X-Epic-FailedOrganizations", unreachable.toString());
                }
                return CoreRoutes.envelope(response, status(record));
            case "UpdateCovidDisplayOptions":
                record.addProperty("HideQuickAccess", body.get("HideCovidQuickAccess").getAsBoolean());
                return CoreRoutes.envelope(response, null);
            case "QueryImmunizationRegistry":
                return CoreRoutes.envelope(response, queryRegistry(record, body.get("DismissQueryBanner").getAsBoolean()));
            case "ReconcileCovidVaccination":
                return CoreRoutes.envelope(response, reconcile(record, body));
            case "GetCovidPDF":
                return CoreRoutes.envelope(response, pdf(patientId, record));
            case "GetCovidWalletExport":
                return CoreRoutes.envelope(response, walletExport(record, body));
            case "GetCovidBarcode":
                return CoreRoutes.envelope(response, barcodes(record, body));
            default:
                return false;
        }
    }

    //region records
    private static Map<String, JsonObject> records(String authorization) {
        return RECORDS.computeIfAbsent(authorization, a -> {
            Map<String, JsonObject> records = new ConcurrentHashMap<>();
            for (Map.Entry<String, JsonElement> patient : data().getAsJsonObject("patients").entrySet()) {
                records.put(patient.getKey(), patient.getValue().getAsJsonObject().deepCopy());
            }
            return records;
        });
    }

    private static JsonObject data() {
        try {
            return new JsonParser().parse(StubServer.readData("covid.json")).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The patient at this index of the signed-in user's patients. */
    private static String patientId(String index) throws IOException {
        for (JsonElement patient : CoreRoutes.record().getAsJsonArray("patients")) {
            if (patient.getAsJsonObject().get("index").getAsString().equals(index)) {
                return patient.getAsJsonObject().get("id").getAsString();
            }
        }
        return null;
    }

    private static JsonObject organization(String id) {
        return data().getAsJsonObject("organizations").getAsJsonObject(id);
    }

    private static boolean counted(JsonObject dose) {
        int status = dose.get("ReconciliationStatus").getAsInt();
        return status == RECONCILED || status == VERIFIED;
    }

    private static JsonArray countedDoses(JsonObject record) {
        JsonArray doses = new JsonArray();
        for (JsonElement dose : record.getAsJsonArray("Vaccines")) {
            if (counted(dose.getAsJsonObject())) {
                doses.add(dose);
            }
        }
        return doses;
    }

    /** The latest test result that has a result (detected or not), or null. */
    private static JsonObject latestResult(JsonObject record) {
        for (JsonElement result : record.getAsJsonArray("TestResults")) {
            int status = result.getAsJsonObject().get("Status").getAsInt();
            if (status == 1 || status == 2) {
                return result.getAsJsonObject();
            }
        }
        return null;
    }
    //endregion

    //region COVID status
    private static JsonObject status(JsonObject record) {
        JsonObject data = data();
        JsonObject status = new JsonObject();
        status.add("PatientDisplayName", record.get("PatientDisplayName"));
        status.add("PatientDOB", record.get("PatientDOB"));

        JsonArray vaccines = new JsonArray();
        boolean unreviewed = false;
        String lastDose = null;
        for (JsonElement element : record.getAsJsonArray("Vaccines")) {
            JsonObject dose = element.getAsJsonObject().deepCopy();
            boolean counted = counted(dose);
            int reconciliation = dose.get("ReconciliationStatus").getAsInt();
            unreviewed |= reconciliation == PENDING || reconciliation == UNRECONCILED;
            dose.addProperty("IsAdministered", reconciliation != DELETED);
            dose.addProperty("IsCounted", counted);
            dose.addProperty("IsComplete", counted);
            if (counted) {
                lastDose = dose.get("AdministeredDate").getAsString();
            }
            vaccines.add(dose);
        }
        int administered = countedDoses(record).size();
        int required = record.get("VaccineDosesRequired").getAsInt();
        int vaccineStatus = administered == 0 ? 0 : administered >= required ? 2 : 1;
        status.add("AdministeredVaccines", vaccines);
        status.addProperty("VaccineStatus", vaccineStatus);
        status.addProperty("VaccineDosesAdministered", administered);
        status.addProperty("VaccineDosesRequired", required);
        status.addProperty("ShowVaccineGreenLight", vaccineStatus == 2);
        if (vaccineStatus == 1) {
            status.addProperty("NextVaccineDueDate", LocalDate.parse(lastDose).plusDays(21).toString());
        }
        status.add("VaccineStatusOrganizationInfo", organization(record.get("VaccineOrganization").getAsString()));
        status.addProperty("VaccinationHealthCardAvailable", administered > 0);
        status.addProperty("VaccinationHealthCardBanner", unreviewed && administered > 0 ? 5 : unreviewed ? 4 : 0);

        JsonObject resultOrganization = organization(record.get("ResultOrganization").getAsString());
        JsonArray results = new JsonArray();
        for (JsonElement element : record.getAsJsonArray("TestResults")) {
            JsonObject result = element.getAsJsonObject().deepCopy();
            result.add("OrganizationInfo", resultOrganization);
            results.add(result);
        }
        status.add("SupportingTestResults", results);
        status.addProperty("TestingStatus", results.size() == 0 ? 0 : results.get(0).getAsJsonObject().get("Status").getAsInt());
        status.addProperty("TestResultHealthCardAvailable", latestResult(record) != null);
        status.add("OrganizationInfo", resultOrganization);

        for (String key : new String[]{"ScreeningStatus", "ScreeningAnswerHoursAgo", "ScreeningStatusDescription", "ScreeningEpicHttp",
                "PreviousScreeningSubmissions", "VaccineQuestionnaireEpicHttp", "CanDownloadPDF", "CanReconcileDirectly", "QueryInfo"}) {
            if (record.has(key)) {
                status.add(key, record.get(key));
            }
        }
        status.addProperty("HasPendingPatientUpdate", record.has("HasPendingPatientUpdate"));
        JsonObject displayOptions = new JsonObject();
        displayOptions.add("HideQuickAccess", record.get("HideQuickAccess"));
        status.add("CovidDisplayOptions", displayOptions);
        status.add("ResourceLinks", data.get("resourceLinks"));
        status.add("HealthWalletLink", data.get("healthWalletLink"));
        status.add("EmergencyPhoneNumber", data.get("emergencyPhoneNumber"));
        return status;
    }

    /** Reads the registry query (a query in progress finishes after a few reads) or submits a request. */
    private static JsonObject queryRegistry(JsonObject record, boolean submitRequest) {
        JsonObject queryInfo = record.getAsJsonObject("QueryInfo");
        if (submitRequest) {
            record.addProperty("HasPendingPatientUpdate", true);
        } else if (queryInfo.get("RegistryQueryStatus").getAsInt() == 1) {
            int polls = record.has("RegistryPolls") ? record.get("RegistryPolls").getAsInt() + 1 : 1;
            record.addProperty("RegistryPolls", polls);
            if (polls >= REGISTRY_POLLS) {
                JsonArray found = record.has("RegistryVaccines") ? record.getAsJsonArray("RegistryVaccines") : new JsonArray();
                record.getAsJsonArray("Vaccines").addAll(found);
                queryInfo.addProperty("RegistryQueryStatus", found.size() > 0 ? 2 : 3);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("QueryInfo", queryInfo);
        return answer;
    }

    /** Confirms (46) or deletes (47) a dose waiting for the patient, by its URI. */
    private static JsonObject reconcile(JsonObject record, JsonObject body) {
        JsonObject action = body.getAsJsonObject("ReconciledVaccine");
        boolean success = false;
        for (JsonElement element : record.getAsJsonArray("Vaccines")) {
            JsonObject dose = element.getAsJsonObject();
            if (dose.get("URI").getAsString().equals(action.get("URI").getAsString()) && dose.get("ReconciliationStatus").getAsInt() == PENDING) {
                int type = action.get("Action").getAsInt();
                dose.addProperty("ReconciliationStatus", type == 46 ? VERIFIED : type == 47 ? DELETED : PENDING);
                success = type == 46 || type == 47;
            }
        }
        JsonObject reconStatus = new JsonObject();
        reconStatus.addProperty("Success", success);
        JsonObject answer = new JsonObject();
        answer.add("ReconStatus", reconStatus);
        if (success && body.get("ReloadCovidStatus").getAsBoolean()) {
            answer.add("NewCovidStatus", status(record));
        }
        return answer;
    }

    /** The vaccination record as a PDF: generating for the first reads, then ready. */
    private static JsonObject pdf(String patientId, JsonObject record) {
        int polls = record.has("PdfPolls") ? record.get("PdfPolls").getAsInt() + 1 : 1;
        record.addProperty("PdfPolls", polls);
        JsonObject info = new JsonObject();
        if (polls <= PDF_POLLS) {
            info.addProperty("DocumentStatus", 1);
        } else {
            String documentId = "DCS-" + patientId + "-" + DOCUMENTS.size();
            StringBuilder text = new StringBuilder("COVID-19 vaccination record: " + record.get("PatientDisplayName").getAsString());
            for (JsonElement dose : countedDoses(record)) {
                text.append(" / ").append(dose.getAsJsonObject().get("AdministeredDate").getAsString())
                        .append(' ').append(dose.getAsJsonObject().get("Name").getAsString());
            }
            DOCUMENTS.put(documentId, pdfFile(text.toString()));
            info.addProperty("DocumentStatus", 2);
            info.addProperty("DocumentID", documentId);
        }
        JsonObject answer = new JsonObject();
        answer.add("VaccinePdfInfo", info);
        return answer;
    }
    //endregion

    //region health cards
    /** The selected cards as a SMART Health Card file: {"verifiableCredential": [...]}. */
    private static JsonObject walletExport(JsonObject record, JsonObject body) {
        JsonObject file = new JsonObject();
        file.add("verifiableCredential", credentials(record, body));
        JsonObject answer = new JsonObject();
        answer.addProperty("JsonWrappedHealthCards", file.toString());
        return answer;
    }

    /** One QR code image per selected card, and the link about them. */
    private static JsonObject barcodes(JsonObject record, JsonObject body) {
        JsonObject answer = new JsonObject();
        answer.add("VaccineBarcodes", barcodeImages(record, body, true));
        answer.add("TestResultsBarcodes", barcodeImages(record, body, false));
        answer.add("LearnMoreLink", data().get("learnMoreLink"));
        return answer;
    }

    private static JsonArray barcodeImages(JsonObject record, JsonObject body, boolean vaccines) {
        JsonArray images = new JsonArray();
        String organization = vaccines ? string(body, "VaccineOrganizationID") : string(body, "TestResultsOrganizationID");
        String credential = organization == null ? null : vaccines ? vaccineCredential(record) : testCredential(record);
        if (credential != null) {
            // SMART Health Card QR codes hold shc:/ and then the credential in numeric form, each
            // character written as two digits of its code minus 45; here the credential text
            // follows shc:/ as it is.
            images.add(Base64.getEncoder().encodeToString(barcode("shc:/" + credential)));
        }
        return images;
    }

    private static JsonArray credentials(JsonObject record, JsonObject body) {
        JsonArray credentials = new JsonArray();
        if (string(body, "VaccineOrganizationID") != null && vaccineCredential(record) != null) {
            credentials.add(vaccineCredential(record));
        }
        if (string(body, "TestResultsOrganizationID") != null && testCredential(record) != null) {
            credentials.add(testCredential(record));
        }
        return credentials;
    }

    private static String vaccineCredential(JsonObject record) {
        JsonArray entries = new JsonArray();
        for (JsonElement dose : countedDoses(record)) {
            JsonObject immunization = new JsonObject();
            immunization.addProperty("resourceType", "Immunization");
            immunization.add("occurrenceDateTime", dose.getAsJsonObject().get("AdministeredDate"));
            immunization.add("lotNumber", dose.getAsJsonObject().get("LotNumber"));
            entries.add(immunization);
        }
        return entries.size() == 0 ? null : credential(record, entries);
    }

    private static String testCredential(JsonObject record) {
        JsonObject result = latestResult(record);
        if (result == null) {
            return null;
        }
        JsonObject observation = new JsonObject();
        observation.addProperty("resourceType", "Observation");
        observation.add("effectiveDateTime", result.get("ResultDate"));
        observation.addProperty("valueCodeableConcept", result.get("Status").getAsInt() == 1 ? "Detected" : "Not detected");
        JsonArray entries = new JsonArray();
        entries.add(observation);
        return credential(record, entries);
    }

    /** A compact credential for the patient and the entries (header.payload.digest; not signed). */
    private static String credential(JsonObject record, JsonArray entries) {
        JsonObject patient = new JsonObject();
        patient.addProperty("resourceType", "Patient");
        patient.add("name", record.get("PatientDisplayName"));
        patient.add("birthDate", record.get("PatientDOB"));
        JsonArray bundle = new JsonArray();
        bundle.add(patient);
        bundle.addAll(entries);
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", StubServer.baseUrl() + BASE);
        // SMART Health Cards nest the FHIR data as vc.credentialSubject.fhirBundle, a Bundle whose
        // entries each hold a resource, and give vc.type and an nbf time; here vc is only the bare
        // array of resources.
        payload.add("vc", bundle);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // SMART Health Cards use the header {"alg":"ES256","zip":"DEF"} with the payload
        // raw-DEFLATE compressed; here the header says none for both and the payload is plain
        // base64url JSON.
        String signed = encoder.encodeToString("{\"alg\":\"none\",\"zip\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        // The third part is a SHA-256 digest of header.payload, where a SMART Health Card carries
        // an ES256 signature made with the issuer's key.
        return signed + "." + encoder.encodeToString(sha256(signed.getBytes(StandardCharsets.UTF_8)));
    }
    //endregion

    //region Now
    private static boolean nowActivities(String patientId, JsonObject body, StubServer.Response response) {
        JsonObject now = data().getAsJsonObject("now").getAsJsonObject(patientId);
        if (now == null || !now.get("NowContextId").getAsString().equalsIgnoreCase(String.valueOf(string(body, "NowContextId")))) {
            return CoreRoutes.envelopeError(response, "The patient has no current encounter");
        }
        JsonObject encounter = now.getAsJsonObject("Encounter").deepCopy();
        if (!body.get("IncludeWidgets").getAsBoolean()) {
            JsonArray activities = new JsonArray();
            for (JsonElement activity : encounter.getAsJsonArray("Activities")) {
                if (!activity.getAsJsonObject().has("Widget")) {
                    activities.add(activity);
                }
            }
            encounter.add("Activities", activities);
        }
        JsonObject answer = new JsonObject();
        answer.add("Encounter", encounter);
        answer.add("OnboardingMessage", now.get("OnboardingMessage"));
        return CoreRoutes.envelope(response, answer);
    }
    //endregion

    //region restricted access (the COVID status before login)
    private static boolean restrictedAccess(String call, StubServer.Request request, JsonObject body, StubServer.Response response) throws IOException {
        switch (call) {
            case "CreateRestrictedAccessToken": {
                String user = StubServer.userOf(request);
                if (user == null) {
                    return CoreRoutes.envelopeError(response, "Not signed in");
                }
                String token = UUID.randomUUID().toString();
                RESTRICTED_TOKENS.put(token, user);
                JsonObject answer = new JsonObject();
                answer.addProperty("Token", token);
                answer.add("OrgId", CoreRoutes.record().getAsJsonObject("organization").get("id"));
                answer.add("Username", body.get("Username"));
                return CoreRoutes.envelope(response, answer);
            }
            case "LoginWithRestrictedAccessToken": {
                String user = RESTRICTED_TOKENS.get(String.valueOf(string(body, "Token")));
                if (user == null) {
                    return CoreRoutes.envelopeError(response, "The token is no longer valid");
                }
                JsonObject account = new JsonParser().parse(StubServer.readData("library.json")).getAsJsonObject().getAsJsonObject("account");
                JsonObject answer = new JsonObject();
                answer.addProperty("AccessToken", StubServer.issueToken(user));
                answer.addProperty("UserId", user);
                answer.add("Username", CoreRoutes.record().getAsJsonObject("user").get("username"));
                answer.add("Name", CoreRoutes.record().getAsJsonObject("user").get("name"));
                answer.addProperty("PatientIndex", 0);
                // the organization's features and the user's security, as a sign-in gives them
                answer.add("Features2020", account.get("features2020"));
                answer.add("Features2021", account.get("features2021"));
                answer.add("SecurityPoints", account.get("securityPoints"));
                return CoreRoutes.envelope(response, answer);
            }
            case "RemoveRestrictedAccessToken":
                RESTRICTED_TOKENS.remove(String.valueOf(string(body, "Token")));
                return CoreRoutes.envelope(response, null);
            default:
                return false;
        }
    }
    //endregion

    //region files
    /** The text as a QR code PNG (zxing's encoder), 4 px a module. */
    private static byte[] barcode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            int scale = 4;
            BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF with one line of text. */
    static byte[] pdfFile(String text) {
        String content = "BT /F1 12 Tf 40 750 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    //endregion

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
