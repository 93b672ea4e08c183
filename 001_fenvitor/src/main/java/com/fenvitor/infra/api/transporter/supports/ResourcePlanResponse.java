/*
 * Empty validated data type for a resource plan reply; it maps no fields.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;
import org.springframework.validation.annotation.Validated;

@Data
@Validated
public class ResourcePlanResponse {

}
