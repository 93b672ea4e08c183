/*
 * Holds a list of ObjectFile entries, exposed through Lombok getter and setter.
 */
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObjectFiles {

    private List<ObjectFile> file;
}
