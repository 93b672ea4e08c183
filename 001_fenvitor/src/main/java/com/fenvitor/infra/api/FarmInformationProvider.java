/*
 * Supplies a farm token for one fixed farm id by asking the console API each time get is called.
 * Nothing is cached, so repeated calls make repeated requests.
 */
package com.fenvitor.infra.api;

import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;

import java.util.function.Supplier;

public class FarmInformationProvider implements Supplier<FarmToken> {

    private final XneoConsoleApi xneoConsoleApi;
    private final Integer farmId;
    private final String authToken;

    @Override
    public FarmToken get() {
        // Whatever the console API returns or throws is passed straight to the caller.
        return xneoConsoleApi.tokenAndFarmInfo(farmId);
    }

    public FarmInformationProvider(final XneoConsoleApi xneoConsoleApi, final Integer farmId, final String authToken) {

        this.xneoConsoleApi = xneoConsoleApi;
        this.farmId = farmId;
        this.authToken = authToken;
    }
}
