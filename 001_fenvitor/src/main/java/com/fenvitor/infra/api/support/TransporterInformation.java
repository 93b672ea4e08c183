/*
 * Describes one transporter: its domains, host, ports and file-size rules, plus a transfer client
 * that JSON mapping skips. The getters for endpoint, host and ports choose between the plain and
 * os-prefixed fields from GlobalConfig.isOversea(), so the same object can return different values
 * when that flag changes.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.transport.DefaultClient;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;

@Data
public class TransporterInformation {
    private Integer id;
    private String endpoint;
    private String externalDomain;
    private String intranetDomain;
    private String host;
    @JsonAlias("FASPPort")
    private Integer FASPPort;
    @JsonAlias("SSHPort")
    private Integer SSHPort;
    private String osExternalDomain;
    private String osHost;
    private Integer osFASPPort;
    private Integer osSSHPort;
    /**
     * These are the rules IdentityInformation.query scans to match a file size.
     */
    private List<TransporterRule> ruleList;
    @JsonIgnore
    private DefaultClient defaultClient;

    public String getEndpoint() {
        if (GlobalConfig.isOversea()) {
            // internalTransmit is checked first in both branches, and the chosen domain is written
            // back into the endpoint field, which then holds the result of the last call.
            endpoint = GlobalConfig.internalTransmit ? intranetDomain : osExternalDomain;
        } else {
            endpoint = GlobalConfig.internalTransmit ? intranetDomain : externalDomain;
        }
        return endpoint;
    }

    public String getHost() {
        return GlobalConfig.isOversea() ? osHost : host;
    }

    public Integer getFASPPort() {
        return GlobalConfig.isOversea() ? osFASPPort : FASPPort;
    }

    public Integer getSSHPort() {
        return GlobalConfig.isOversea() ? osSSHPort : SSHPort;
    }
}
