package com.valbevan.fusionreactor.bootapi;

import org.junit.jupiter.api.Test;

import java.mixins.fusionreactor.api.JDBCUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs from the boot class path (see the Surefire argLine); the exclusions come from
 * fr.jdbcconnectionexcludeclasses as set in the module's pom.
 */
class JDBCUtilsTest {

    @Test
    void driverExclusionMatchesExactNamesAndStarPrefixes() {
        assertTrue(JDBCUtils.isDriverExcluded("org.h2.Driver"));
        assertTrue(JDBCUtils.isDriverExcluded("com.acme.jdbc.PooledDriver"));
        assertFalse(JDBCUtils.isDriverExcluded("org.h2.DriverX"));
        assertFalse(JDBCUtils.isDriverExcluded(null));
    }
}
