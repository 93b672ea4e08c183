/*
 * Describes one configured command: the file suffixes it handles, default environment entries and
 * argument templates. match tests a scene name against the suffixes. execute first fills the
 * caller's environment map, then builds the argument array from it. It passes both to
 * ProcessUtils.resolve. Existing keys in the map take precedence over envVars defaults, which take
 * precedence over system variables. The caller's map is changed in place.
 */
package com.fenvitor.infra.resolve;

import com.fenvitor.infra.utils.EnvironmentUtils;
import com.fenvitor.infra.utils.ProcessUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class Command {


    private static final Logger log = LoggerFactory.getLogger(Command.class);

    /**
     * Pipe-separated suffix list, for example ".ma|.mb"; it must be non-null before match is
     * called.
     */
    private String endSwitch;
    private List<String> envVars;
    private List<String> command;

    /**
     * 匹配输入文件
     *
     * @param scene 输入文件名
     * @return 是否匹配
     */
    public boolean match(String scene) {
        // The pipe is escaped because split takes a regex. trim only strips the outer ends, so
        // inner spaces stay part of a suffix. An empty piece, as in "|.ma", is the empty suffix,
        // which every name ends with.
        String[] suffixArray = endSwitch.trim().split("\\|");
        for (String suffix : suffixArray) {
            // The comparison is case-sensitive; CommandFile.match lowercases the scene before
            // calling here.
            if (scene.endsWith(suffix)) return true;
        }
        return false;
    }

    public String execute(final Map<String, String> environment, String software, String orderNumber) {
        // This must come first, because replaceParameter reads projectPath, scene and XRClientPath
        // from the same map, and the process receives the filled map.
        addEnvironment(environment);
        int size = command.size();
        // One extra slot, since index 0 holds the software path and the templates follow it;
        // command must be non-null.
        String[] commandLine = new String[size + 1];
        commandLine[0] = software;
        for (int i = 0; i < size; i++) {
            commandLine[i + 1] = replaceParameter(command.get(i), environment);
        }
        return ProcessUtils.resolve(commandLine, environment, orderNumber);
    }

    /**
     * 书写脚本的时候 有些是表达式比如：{{mayaProj}} ，替换成实际的值
     *
     * @param input 输入命令字符串
     * @return 返回 替换后的结果
     */
    String replaceParameter(String input, Map<String, String> environment) {
        // Only mayaProj has a fallback of "". scene and XRClientPath must be present when their
        // placeholders appear, because a null replacement makes String.replace throw.
        if (input.contains("{{mayaProj}}"))
            input = input.replace("{{mayaProj}}", MapUtils.getString(environment, "projectPath", ""));
        if (input.contains("{{scenePath}}"))
            input = input.replace("{{scenePath}}", MapUtils.getString(environment, "scene"));
        if (input.contains("{{XRClientPath}}"))
            input = input.replace("{{XRClientPath}}", MapUtils.getString(environment, "XRClientPath"));
        // Quotes are escaped after substitution, so substituted values are escaped too: a"b
        // becomes a\"b.
        if (input.contains("\""))
            input = input.replace("\"", "\\\"");
        return input;
    }

    void addEnvironment(final Map<String, String> environment) {
        if (CollectionUtils.isNotEmpty(envVars)) {
            Map<String, String> defaultEnvironment = transfer();
            for (Entry<String, String> entry : defaultEnvironment.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A key the caller already set is never overwritten by a default.
                if (environment.containsKey(key))
                    continue;
                // The lookup sees only the caller's entries and defaults already copied in this
                // loop, not system variables, which are added later. When the variable is absent,
                // the placeholder is dropped together with a following semicolon:
                // "%C4D_PLUGINS_DIR%;D:\p" becomes "D:\p".
                if (value.contains("%C4D_PLUGINS_DIR%")) {
                    if (environment.containsKey("C4D_PLUGINS_DIR"))
                        value = value.replace("%C4D_PLUGINS_DIR%", MapUtils.getString(environment, "C4D_PLUGINS_DIR"));
                    else
                        value = value.replace("%C4D_PLUGINS_DIR%;", "").replace("%C4D_PLUGINS_DIR%", "");
                }
                // As in replaceParameter, XRClientPath must be in the map when this placeholder
                // appears.
                if (value.contains("%XRClientPath%"))
                    value = value.replace("%XRClientPath%", MapUtils.getString(environment, "XRClientPath"));
                environment.put(key, value);
            }
        }
        //把系统变量加进去
        for (Entry<String, String> entry : System.getenv().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (environment.containsKey(key))
                continue;
            environment.put(key, value);
        }
    }

    /**
     * 转化环境变量
     *
     * @return 环境变量
     */
    Map<String, String> transfer() {
        Map<String, String> environment = new HashMap<>();
        for (String envVar : envVars) {
            // Each envVars entry is parsed into the fresh map by EnvironmentUtils.addEnvironment;
            // the map is rebuilt on every call.
            EnvironmentUtils.addEnvironment(environment, envVar, 2);
        }
        return environment;
    }

}
