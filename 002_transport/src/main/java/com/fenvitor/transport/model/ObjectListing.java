package com.fenvitor.transport.model;

/**
 * Result containing information about a set of objects.
 */
public class ObjectListing extends GenericResult{}
