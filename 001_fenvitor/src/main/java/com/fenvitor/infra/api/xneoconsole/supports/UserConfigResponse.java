/*
 * Carries a user's autoPush setting, held as an Integer.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import lombok.Data;

@Data
public class UserConfigResponse {
    private Integer autoPush;
}
