package com.fenvitor.transport.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The attributes of one entry.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class StatObjectResult extends FileMode {
}
