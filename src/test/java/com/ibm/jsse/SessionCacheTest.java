package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionCacheTest {

    @Test
    void emptyCacheHasNoSessionTimeout() {
        assertEquals(0, new SessionCache().getSessionTimeout());
    }
}
