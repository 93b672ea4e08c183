/*
 * Holds a task group's settings and turns them into a map of environment variables for the task.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import com.fenvitor.infra.utils.EnvironmentUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class TaskGroupResponse {
    private String id;
    private String softId;
    private String groupId;
    private String projectPath;
    private String picturePath;
    private Integer frames;
    private String environment;
    private Integer rstexbin;
    private Integer arnoldTx;
    private String customization;
    private Integer thread;
    private Integer ass;
    private String pathRule;

    /**
     * The fixed keys are built by string concatenation, so a null field is stored as the text
     * "null" rather than left out; the custom value is added only when not blank.
     */
    public Map<String, String> environment() {
        var envMap = new HashMap<String, String>();
        envMap.put("xneoRS", "" + rstexbin);
        envMap.put("xneoTX", "" + arnoldTx);
        envMap.put("xneoThreads", "" + thread);
        envMap.put("xneoAssMode", "" + ass);
        if (StringUtils.isNotBlank(customization)) {
            envMap.put("xneoCus", customization);
        }
        if (StringUtils.isNotBlank(environment)) {
            // Each newline-separated line of the environment text is handed to EnvironmentUtils
            // with the same map.
            var envs = environment.split("\n");
            for (var envVar : envs) {
                EnvironmentUtils.addEnvironment(envMap, envVar, 3);
            }
        }
        if (StringUtils.isNotBlank(projectPath)) {
            // Put last, so it replaces any projectPath entry added earlier.
            envMap.put("projectPath", projectPath);
        }
        return envMap;
    }

}
