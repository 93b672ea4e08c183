package com.fenvitor.infra.exception;

/**
 * 限流异常
 */
public class RateLimiterException extends RuntimeException{
}
