package com.fenvitor.infra.updater;

/**
 * The release server's reply to the release list: the common reply shape with the release list as data.
 */
public class Result extends com.fenvitor.infra.model.Result<ReleaseVersionModel> {
}
