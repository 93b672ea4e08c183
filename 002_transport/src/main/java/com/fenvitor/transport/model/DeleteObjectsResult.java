package com.fenvitor.transport.model;

import lombok.Data;

/**
 * The result of deleting entries; the envelope's code tells the outcome.
 */
@Data
public class DeleteObjectsResult {
}
