/*
 * Provides a single Jackson ObjectMapper, configured once in a static block and used by the
 * response parsers to read JSON bodies.
 */
package com.fenvitor.transport.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class ObjectMapperUtils {

    public static final ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        // Enum values are read and written by their toString text rather than their constant name.
        objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        objectMapper.disable(DeserializationFeature.UNWRAP_ROOT_VALUE);
        // Lets response JSON carry fields the model classes lack without failing the read.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);


        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        objectMapper.disable(SerializationFeature.INDENT_OUTPUT);

        // With this off, a JSON number such as 1.5 bound to an int field fails instead of being
        // truncated to 1.
        objectMapper.disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT);
        // Dates are written as text rather than epoch milliseconds.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.disable(SerializationFeature.WRAP_ROOT_VALUE);


        // Null fields are left out of serialized output rather than written as null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }


    private ObjectMapperUtils() {
    }

}
