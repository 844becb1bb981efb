/*
 * Checks that DESCheckException turns a DesStatus into a DESCheckResult with one Des entry: the
 * status code is copied and the extra text is appended to the status message with no separator
 * added, so it brings its own leading space.
 */
package ru.vellanix.cryptopro.jcp.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.vellanix.crypto.util.des.checkresult._1_0.DESCheckResult;

class DESCheckExceptionTest {

    @Test
    void putsStatusCodeAndMessagesIntoTheResult() {
        DesStatus status = new DesStatus(2, "ЭП недействительна.");

        DESCheckResult result = new DESCheckException(status, " Сертификат отозван.").getDESCheckResult();

        assertEquals(1, result.getDes().size());
        assertEquals(2, result.getDes().get(0).getStatus());
        assertEquals("ЭП недействительна. Сертификат отозван.", result.getDes().get(0).getMsg());
        assertEquals("ЭП недействительна.", new DESCheckException(status).getDes().getMsg());
    }
}
