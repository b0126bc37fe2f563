package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;

/**
 * A login with a token issued by the organization's single sign-on page.
 */
public class TokenAuthRequest extends AuthRequest {
    private final boolean renew;

    public TokenAuthRequest(String username, String token, String website, boolean renew) {
        super("TokenAuthenticateRequest", username, token, website);
        this.renew = renew;
    }

    @Override
    void writeExtra(XmlBuilder xml) throws IOException {
        // Always written, as the text "true" or "false".
        xml.writeElement("Renew", Boolean.toString(renew));
    }
}
