/*
 * Loads the list of commands from the file at PathUtils.resolveCommandLine through the shared
 * objectMapper. It then returns the first command whose suffixes fit a scene name.
 */
package com.fenvitor.infra.resolve;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.PathUtils;

import java.nio.file.Path;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class CommandFile {


    private static final Logger log = LoggerFactory.getLogger(CommandFile.class);

    private List<Command> cmd;

    public static CommandFile parse() {
        try {
            Path path = PathUtils.resolveCommandLine();
            return StaticObjects.objectMapper.readValue(path.toFile(), CommandFile.class);
        } catch (Exception e) {
            log.error("parse resolve Command File error", e);
        }
        return null;
    }

    /**
     * 匹配解析命令
     *
     * @param scene input file name lower
     * @return command
     */
    public Command match(String scene) {
        // Configured suffixes must be lowercase to match. Commands are tried in file order, so the
        // first matching one wins, and null means none matched.
        scene = scene.toLowerCase();
        for (Command command : cmd) {
            if (command.match(scene)) {
                return command;
            }
        }
        return null;
    }
}
