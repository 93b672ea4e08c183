package com.fenvitor.transport.model;

/**
 * Result of operations with no return value
 */
public class VoidResult extends GenericResult{
}
