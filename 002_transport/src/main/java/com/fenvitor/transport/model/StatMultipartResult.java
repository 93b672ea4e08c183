package com.fenvitor.transport.model;

import java.util.Map;

import lombok.Data;

/**
 * State of each asked multipart upload by id (41 done, 42 failed, 32/37 to upload again).
 */
@Data
public class StatMultipartResult {
    private Map<String, Byte> map;
}
