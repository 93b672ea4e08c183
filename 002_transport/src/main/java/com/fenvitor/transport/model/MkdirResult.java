package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The result of creating a directory.
 */
@Data
public class MkdirResult {

}
