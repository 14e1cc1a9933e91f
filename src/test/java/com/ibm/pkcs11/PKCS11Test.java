package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.soft.SoftToken;
import org.junit.jupiter.api.Test;

class PKCS11Test {

    private static SoftToken token(int flags, int slotCount) {
        return new SoftToken(0x0214, "Example Corp", flags, "Soft Token", 0x0105, "3.1", slotCount);
    }

    @Test
    void firstTokenSlotIsTheFirstSlotHoldingAToken() throws Exception {
        SoftToken lib = token(0, 3);
        lib.insert(lib.slot(2));
        lib.insert(lib.slot(1));

        assertSame(lib.slot(1), lib.getFirstTokenSlot());
    }

    @Test
    void firstTokenSlotIsNullWhenNoSlotHoldsAToken() throws Exception {
        SoftToken lib = token(0, 2);
        lib.insert(lib.slot(0));
        lib.remove(lib.slot(0));

        assertNull(lib.getFirstTokenSlot());
    }

    @Test
    void toStringGivesDescriptionVersionsAndWrapperVersion() {
        String s = token(0, 1).toString();

        assertTrue(s.startsWith("Soft Token 1.05 "), s);
        assertTrue(s.contains("Cryptoki 2.2,"), s);
        assertTrue(s.endsWith("3.1"), s);
    }

    @Test
    void toStringGivesUnnamedFlagsInHex() {
        assertTrue(token(0x1a, 1).toString().contains("flags 1a)"));
    }

    @Test
    void toStringFailsWhenInfoCannotBeObtained() {
        PKCS11Exception cause = new PKCS11Exception("no library");
        PKCS11 lib = new PKCS11() {
            public PKCS11Info getInfo() throws PKCS11Exception {
                throw cause;
            }

            public PKCS11Slot[] getSlotList(boolean tokenPresent) {
                return new PKCS11Slot[0];
            }

            public PKCS11Slot waitForSlotEvent(boolean block) {
                return null;
            }
        };

        RuntimeException e = assertThrows(RuntimeException.class, lib::toString);
        assertEquals(cause.toString(), e.getMessage());
    }
}
