/*
 * Carries one software release entry, with Lombok @Data generating accessors, equals, hashCode and
 * toString, plus nested String constants for deployment profiles and Integer codes for recall
 * states.
 */
package com.fenvitor.infra.updater;

import lombok.Data;

@Data
public class ReleaseVersion {

    private Integer id;
    private Integer softwareId;
    private String softwareTag;
    private String policyUrl;
    private String profile;
    private String branch;
    private String version;
    private String versionType;
    private Integer recall;
    private Long size;

    public static class Profile {

        public static final String DEV = "dev";

        public static final String TEST = "test";

        public static final String PROD = "prod";
    }

    public static class Recall {

        public static final Integer PUSHED = 2;

        public static final Integer YES = 1;

        public static final Integer NO = 0;
    }

}
