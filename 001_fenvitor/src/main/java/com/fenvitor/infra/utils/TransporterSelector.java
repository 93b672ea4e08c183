/*
 * Resolves, for a farm id, a transporter endpoint. It asks the console API for the farm's JWT
 * token and manager endpoint, then asks that manager for its transporter list and uses the last
 * entry. endpoint caches only the endpoint string for one hour. transporterInfo caches token,
 * transporter endpoint and farm endpoint for twelve hours and serializes remote lookups with a
 * lock. A null result is never cached, so the next call tries again.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TransporterSelector {

    private static final Logger log = LoggerFactory.getLogger(TransporterSelector.class);

    @Resource
    private XneoConsoleApi xneoConsoleApi;

    /**
     * authToken is only tested for null here and is not sent anywhere. With no cached value and a
     * null token, this returns null without any remote call.
     */
    public String endpoint(final String authToken, final Integer farmId) {
        String endpoint = cache.getIfPresent(farmId);
        if (endpoint == null && authToken != null) {
            FarmToken farmToken = xneoConsoleApi.tokenAndFarmInfo(farmId);
            String JWTToken = farmToken.getToken();
            String farmEndpoint = farmToken.getEndpoint();

            ManagerApi managerApi = new ManagerApi(farmEndpoint);
            List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
            if (CollectionUtils.isEmpty(transporterInformationList)) {
                return null;
            }
            int size = transporterInformationList.size();
            // The last entry in the manager's list is taken; for a list of three transporters,
            // index 2 is used.
            TransporterInformation transporterInformation = transporterInformationList.get(size - 1);
            endpoint = transporterInformation.getEndpoint();
            cache.put(farmId, endpoint);
        }
        return endpoint;
    }

    private final Cache<Integer, String> cache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    private final Cache<Integer, TransporterInfo> transporterCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();
    private final ReentrantLock transporterLock = new ReentrantLock();

    public TransporterInfo transporterInfo(final Integer farmId) {
        return transporterInfo(StaticObjects.authToken, farmId);
    }

    public TransporterInfo transporterInfo(String authToken, final Integer farmId) {

        // The argument is overwritten by the shared static token, so both overloads use the same
        // token.
        authToken = StaticObjects.authToken;
        TransporterInfo info = transporterCache.getIfPresent(farmId);
        if (info == null && authToken != null) {
            try {
                transporterLock.lock();
                // The cache is read again under the lock so that threads which waited while
                // another thread fetched reuse its result instead of repeating the remote calls.
                info = transporterCache.getIfPresent(farmId);
                if (info != null) {
                    return info;
                }
                FarmToken farmToken = xneoConsoleApi.tokenAndFarmInfo(farmId);
                String JWTToken = farmToken.getToken();
                String farmEndpoint = farmToken.getEndpoint();
                // Returns before building a ManagerApi when the console gives no farm endpoint.
                if (farmEndpoint == null) {
                    log.error("get transporterInfo error, can not get farmEndpoint[{}]", farmId);
                    return null;
                }

                ManagerApi managerApi = new ManagerApi(farmEndpoint);
                List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
                if (CollectionUtils.isEmpty(transporterInformationList)) {
                    log.error("can not get Transporter info");
                    return null;
                }
                int size = transporterInformationList.size();
                TransporterInformation transporterInformation = transporterInformationList.get(size - 1);
                String endpoint = transporterInformation.getEndpoint();
                info = new TransporterInfo();
                info.setJWTToken(JWTToken);
                info.setEndpoint(endpoint);
                info.setFarmEndpoint(farmEndpoint);
                transporterCache.put(farmId, info);
            } finally {
                transporterLock.unlock();
            }
        }
        return info;
    }

    /**
     * Lombok generates the accessors, so the token getter is getJWTToken.
     */
    @Data
    public static class TransporterInfo {

        private String JWTToken;
        private String endpoint;
        private String farmEndpoint;
    }


}
