/*
 * Empty data type for a resource-file delete reply; it declares no fields.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class DeleteResourceFileResponse {
}
