/*
 * Unchecked exception with no fields, thrown to signal an unauthorized caller.
 */
package com.fenvitor.infra.exception;

public class UnauthorizedException extends RuntimeException {

}
