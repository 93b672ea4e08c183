/*
 * Holds the release list carried as data by the updater's Result.
 */
package com.fenvitor.infra.updater;

import java.util.List;

import lombok.Data;

@Data
public class ReleaseVersionModel {

    private List<ReleaseVersion> softwares;
}
