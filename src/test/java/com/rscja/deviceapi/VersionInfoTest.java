/*
 * Checks that VersionInfo.getVersion returns the fixed module interface version string.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionInfoTest {
    @Test
    public void getVersionGivesTheModuleInterfaceVersion() {
        assertEquals("ver20180918", VersionInfo.getVersion());
    }
}
