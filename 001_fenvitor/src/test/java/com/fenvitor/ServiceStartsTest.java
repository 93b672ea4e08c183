/*
 * Starts the service through ServiceTestSupport, checks that startup finished, and checks that GET
 * /system answers with code 1.
 */
package com.fenvitor;

import com.fenvitor.infra.utils.PathUtils;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ServiceStartsTest extends ServiceTestSupport {

    @Test
    void startupRunsToTheEndAndServesSettings() {
        // StartupConfig.run sets the working dir last, right before "Startup init success".
        assertNotNull(PathUtils.workingDir);
        assertEquals(1, call(HttpMethod.GET, "/system", null).get("code").asInt());
    }
}
