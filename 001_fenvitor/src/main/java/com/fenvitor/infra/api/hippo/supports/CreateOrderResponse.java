package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * The remote order data; result and message are filled locally by HippoApi.createOrder.
 */
@Data
public class CreateOrderResponse {
    private Long orderId;
    private String number;
    private Long accountId;
    private String accountName;
    private Integer farmId;
    private Integer code;
    private boolean result;
    private String message;
}
