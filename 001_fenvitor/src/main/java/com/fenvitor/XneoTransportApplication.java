/*
 * Starts the application after copying the mode, user id, region, auth token and partner flag from
 * environment variables into shared static fields. These are set before the Spring context starts,
 * so every bean and API client created there sees them.
 */
package com.fenvitor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class XneoTransportApplication {
    private static final Logger log= LoggerFactory.getLogger(XneoTransportApplication.class);
    public static void main(String[] args) {
        GlobalConfig.mode=System.getenv("mode");
        GlobalConfig.currentUserId =System.getenv("userId");
        GlobalConfig.region=System.getenv("region");
        StaticObjects.authToken=System.getenv("authToken");
        // The partner flag is true whenever the variable exists, whatever its value, even an empty
        // one.
        GlobalConfig.isPartner=System.getenv("partner")!=null;
        // Runs after mode, user id and region are assigned above.
        GlobalConfig.initDownloadRoot();
        SpringApplication.run(XneoTransportApplication.class, args);
        log.info("currentUserId:{} mode:{} region:{} isPartner:{}",GlobalConfig.currentUserId, GlobalConfig.mode,GlobalConfig.region,GlobalConfig.isPartner);
    }

}
