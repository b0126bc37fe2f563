/*
 * Checks that EncryptionUtil with the scramble key is deterministic, changes its input and is
 * undone by decrypt, and that a lone space encrypts to an empty string.
 */
package com.brivitra.patientengagement.core.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {

    @Test
    public void ticketEncryptedWithTheScrambleKeyDecryptsBackToItself() {
        String ticket = "TICKET-7f3a9c";
        String encrypted = EncryptionUtil.encrypt(ticket, EncryptionUtil.WP_SCRAMBLE_KEY);

        assertNotNull(encrypted);
        assertNotEquals(ticket, encrypted);
        // Encrypting the same text twice must give the same result, so nothing random may vary
        // between calls.
        assertEquals(encrypted, EncryptionUtil.encrypt(ticket, EncryptionUtil.WP_SCRAMBLE_KEY));
        assertEquals(ticket, EncryptionUtil.decrypt(encrypted));
        assertEquals("", EncryptionUtil.encrypt(" ", EncryptionUtil.WP_SCRAMBLE_KEY));
    }
}
