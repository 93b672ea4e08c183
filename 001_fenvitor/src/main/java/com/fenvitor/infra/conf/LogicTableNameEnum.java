/*
 * Lists the logical table names that split recognizes; split reports whether a name matches any of
 * them.
 */
package com.fenvitor.infra.conf;

import java.util.Objects;

public enum LogicTableNameEnum {
    UPLOAD_FILE("upload_file"),
    ;

    private final String name;

    /**
     * Exact, case-sensitive match; a null name gives false since no constant's name is null.
     */
    public static boolean split(String tableName) {
        for (LogicTableNameEnum logicTableNameEnum : LogicTableNameEnum.values()) {
            if (Objects.equals(logicTableNameEnum.getName(), tableName)) {
                return true;
            }
        }
        return false;
    }

    LogicTableNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
