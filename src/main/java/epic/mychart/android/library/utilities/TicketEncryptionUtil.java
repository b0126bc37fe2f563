package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

/**
 * Utility methods for encrypting the ticket.
 *
 */

public final class TicketEncryptionUtil {

	/**
	 * Encrypts the ticket.
	 *
	 * @param ticket The ticket to encrypt. If method is null, we will return the ticket without encrypting it.
	 * @param method The ticket encryption method. If null, we will return the ticket without encrypting it.
	 * @return The encrypted ticket, or the unchanged ticket if no encryption applies.
	 */
	public static String encryptTicket(String ticket, AuthenticateResponse.TicketEncryptionMethod method) {
		// No method means the ticket passes through untouched, null included.
		if (method == null) {
			return ticket;
		}

		String encryptedTicket = ticket;
		// Only AES128 encrypts; any other method returns the ticket unchanged.
		switch (method) {
			case AES128_ENCRYPTION:
				encryptedTicket = EncryptionUtil.encrypt(ticket, EncryptionUtil.WP_SCRAMBLE_KEY);
				break;
			default:
				break;
		}

		return encryptedTicket;
	}
}
