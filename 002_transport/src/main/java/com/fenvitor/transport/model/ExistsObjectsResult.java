/*
 * Carries a set of integer ids and a set of string hashes, with Lombok-generated accessors.
 */
package com.fenvitor.transport.model;

import java.util.Set;
import lombok.Data;

@Data
public class ExistsObjectsResult {
    private Set<Integer> idSet;
    private Set<String> hashSet;
}
