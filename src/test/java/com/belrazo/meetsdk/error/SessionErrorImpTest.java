/*
 * Checks SessionErrorImp's table of codes: known codes carry fixed messages, and an unknown code
 * gives an empty message. toString joins the code and the message, and engine DSErrorCode values
 * map to session codes.
 */
package com.belrazo.meetsdk.error;

import static org.junit.Assert.assertEquals;

import com.belrazo.mxds.DSProvider;

import org.junit.Test;

public class SessionErrorImpTest {

    @Test
    public void codesCarryTheirMessagesAndEngineCodesMapToSessionCodes() {
        assertEquals("The API must be called in Main Thread!", SessionErrorImp.getError(5).getErrorMessage());
        assertEquals("Screen share conference is not ready!", SessionErrorImp.getError(513).getErrorMessage());
        assertEquals("", SessionErrorImp.getError(99999).getErrorMessage());
        // Passing null as the second argument still yields an empty message, not null.
        assertEquals("", SessionErrorImp.getError(7, null).getErrorMessage());
        assertEquals("error code=[2] message=Invalid parameters!", SessionErrorImp.getError(2).toString());
        assertEquals(518, SessionErrorImp.fromDSErrorCode(DSProvider.DSErrorCode.START_DS_DENIED).getErrorCode());
        assertEquals(520, SessionErrorImp.fromDSErrorCode(DSProvider.DSErrorCode.INVALID_DSID).getErrorCode());
    }
}
