/*
 * Builds and caches per-farm transfer clients. create loops until the cached IdentityInformation
 * yields a client for the farm, waiting five seconds between attempts. To rebuild a farm, obtain
 * fetches an auth token, asks the transporter selector for the farm's JWT and endpoint, and lists
 * the farm's transporters from the manager API. Each transporter gets a logged-in DefaultClient
 * before the farm is added to the shared holder.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmInformation;
import com.fenvitor.infra.api.support.IdentityInformation;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.support.TransporterRule;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.model.LoginRequest;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHolder {

    private static final Logger log = LoggerFactory.getLogger(ClientHolder.class);

    private ClientHolder() {
    }

    public static DefaultClient create(Integer farmID) {
        return create(farmID, null);
    }

    /**
     * The loop has no attempt limit and returns only once query gives a client; the first pass may
     * reuse cached data, and every later pass sets refresh so obtain rebuilds the farm.
     */
    public static DefaultClient create(Integer farmID, Long fileSize) {
        DefaultClient client = null;
        boolean refresh = false;
        while (client == null) {
            IdentityInformation identityInformation = obtain(farmID, refresh);
            client = identityInformation.query(farmID, fileSize);
            if (client == null) {
                log.error("query DefaultClient failure, After 5s will retry");
                BlockUtils.sleep(5000);
                refresh = true;
            }
        }
        return client;
    }

    /**
     * Returns the shared holder unchanged when the farm is present and no refresh is asked;
     * otherwise it replaces the auth and JWT tokens on that same object and rebuilds the farm's
     * entry.
     */
    static IdentityInformation obtain(Integer farmID, boolean refresh) {
        IdentityInformation identityInformation = StaticObjects.identityInformationHolder.obtain();
        if (!refresh && identityInformation.contains(farmID)) {
            return identityInformation;
        }
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        String authToken = authTokenProvider.get();
        identityInformation.setAuthToken(authToken);
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(authToken, farmID);
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getFarmEndpoint();
        FarmInformation farmInformation = new FarmInformation();
        farmInformation.setId(farmID);
        farmInformation.setEndpoint(endpoint);
        identityInformation.setJWTToken(JWTToken);
        ManagerApi managerApi = new ManagerApi(endpoint);
        List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
        farmInformation.setTransporterList(transporterInformationList);
        // Each transporter gets its own client logged in with the farm JWT, and its rules are
        // re-sorted by ascending minimum file size, e.g. 0, 100, 1000, so later lookups see the
        // smallest threshold first.
        for (TransporterInformation transporterInformation : transporterInformationList) {
            initClient(transporterInformation, JWTToken);
            List<TransporterRule> sortedRuleList = transporterInformation.getRuleList().stream()
                    .sorted(Comparator.comparing(TransporterRule::getFileMinSize)).collect(Collectors.toList());
            transporterInformation.setRuleList(sortedRuleList);
        }
        // The farm is added only after every transporter is prepared, so an exception above leaves
        // it out of the holder.
        identityInformation.add(farmInformation);
        return identityInformation;
    }

    /**
     * Settings come from GlobalConfig and the transporter, and the JWT travels as the X-JWT-TOKEN
     * credential; login is called before the client is attached, so a stored client has already
     * attempted login.
     */
    static void initClient(TransporterInformation transporterInformation, final String JWTToken) {
        ClientConfiguration config = new ClientConfiguration();
        config.setUserAgent("xneo-transport-sdk");
        config.setMD5Check(GlobalConfig.MD5Check);
        config.setEndpoint(transporterInformation.getEndpoint());
        config.setAsperaConfig(asperaConfig(transporterInformation));
        config.setCompressEnable(GlobalConfig.isCompress());
        config.setUseSystemPropertyValues(true);
        DefaultCredentialProvider credentialProvider =
                new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN",JWTToken));
        DefaultClient client = new DefaultClient(credentialProvider, config);
        client.login(new LoginRequest());
        transporterInformation.setDefaultClient(client);
    }

    static AsperaConfig asperaConfig(TransporterInformation transporterInformation) {
        AsperaConfig asperaConfig = new AsperaConfig();
        asperaConfig.setHost(transporterInformation.getHost());
        // String concatenation turns the ports into text, and a null port becomes the text null.
        asperaConfig.setFASPPort("" + transporterInformation.getFASPPort());
        asperaConfig.setSSHPort("" + transporterInformation.getSSHPort());
        asperaConfig.setLogPath(PathUtils.ascpLogPath());
        asperaConfig.setExe(PathUtils.ascp());
        // In production the password is cleared to null; elsewhere the config's default value is
        // kept.
        if (GlobalConfig.productionEnvironment) {
            asperaConfig.setPassword(null);
        }
        // A null transmitFormat keeps the config's default format.
        if (GlobalConfig.transmitFormat != null) {
            asperaConfig.setFormat(GlobalConfig.transmitFormat);
        }
        return asperaConfig;
    }

}
