/*
 * A JSON-mapped directory entry whose two timestamps are written and read by the nested serializer
 * and deserializer, not by the mapper's defaults. Writing produces the LocalDateTime ISO text.
 * Reading accepts that text or the same text with a space in place of the "T", and turns blank or
 * JSON-null values into a null field.
 */
package com.fenvitor.transport.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * One entry of a transporter directory listing (type as FileType: "1" a file, "2" a folder).
 */
@Data
public class FileMode {
    private Long id;
    private String name;
    private String path;
    private Long parent;
    private String type;
    private Long size;
    private String num;
    private String hash;
    /**
     * Times are ISO text ("2024-01-02T03:04:05"); "2024-01-02 03:04:05" is read too. They carry
     * their own (de)serializer so the library's plain ObjectMapper can handle them.
     */
    @JsonSerialize(using = TimeSerializer.class)
    @JsonDeserialize(using = TimeDeserializer.class)
    private LocalDateTime modified;
    @JsonSerialize(using = TimeSerializer.class)
    @JsonDeserialize(using = TimeDeserializer.class)
    private LocalDateTime createdAt;

    public static class TimeSerializer extends JsonSerializer<LocalDateTime> {
        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // toString() leaves out zero seconds, giving only hours and minutes.
            // LocalDateTime.parse still accepts that form when reading it back.
            gen.writeString(value.toString());
        }
    }

    public static class TimeDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String text = p.getValueAsString();
            // A JSON null or whitespace-only string yields null instead of a parse error.
            if (text == null || text.isBlank()) {
                return null;
            }
            // Every space becomes "T" after trimming, so "date time" turns into "dateTtime". Text
            // that still is not ISO throws DateTimeParseException out of the deserializer.
            return LocalDateTime.parse(text.trim().replace(' ', 'T'));
        }
    }
}
