package gpp.remote.viewer.core.packets.protocol;

import static org.junit.Assert.assertEquals;

import gpp.remote.viewer.R;

import org.junit.Test;

public class CodesTest {
    @Test
    public void knownCodesGiveTheirText() {
        assertEquals(R.string.errorText_20, ErrorCodes.getErrorText(ErrorCodes.INVALID_PC_ID_OR_PASSWORD));
        assertEquals(R.string.informText_2, InformCodes.getInformText(InformCodes.PASSWORD_SUCCESSFULLY_CHANGED));
    }

    @Test
    public void unknownCodesGiveMinusOne() {
        assertEquals(-1, ErrorCodes.getErrorText(21));
        assertEquals(-1, InformCodes.getInformText(0));
    }
}
