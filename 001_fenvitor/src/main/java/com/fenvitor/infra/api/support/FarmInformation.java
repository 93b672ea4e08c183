package com.fenvitor.infra.api.support;

import java.util.List;

import lombok.Data;

/**
 * One farm of the current identity: its manager endpoint and the transporters it offers.
 */
@Data
public class FarmInformation {
    private Integer id;
    private String endpoint;
    private List<TransporterInformation> transporterList;
}
