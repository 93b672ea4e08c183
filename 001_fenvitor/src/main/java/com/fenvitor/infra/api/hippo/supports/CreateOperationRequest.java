package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * Request body of HippoApi; nothing in this service fills it yet, so it declares no fields.
 */
@Data
public class CreateOperationRequest {
}
