/*
 * Unit checks for the request and response helpers: range header formatting, parameter validation,
 * unique file naming, the generic JSON envelope parser, the get-object parser, the error handler
 * and the request message builder. All responses are built in memory by response(), so no HTTP
 * traffic takes place.
 */
package com.fenvitor.transport.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.comm.DefaultServiceClient;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.CodingUtils;
import com.fenvitor.transport.common.utils.FileNameUtils;
import com.fenvitor.transport.common.utils.RangeSpec;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.ErrorResponseHandler;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.PutObjectRequest;
import com.fenvitor.transport.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ParsersTest {
    /**
     * Headers are passed as alternating name and value arguments, so an odd count runs past the
     * array end.
     */
    private static ResponseMessage response(int status, String body, String... headers) {
        ResponseMessage response = new ResponseMessage();
        response.setStatusCode(status);
        for (int i = 0; i < headers.length; i += 2) {
            response.addHeader(headers[i], headers[i + 1]);
        }
        response.setContent(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return response;
    }

    @Test
    void rangeSpecFormatsAndRejects() {
        // -1 as start means a suffix range (the last 500 bytes), and -1 as end means open-ended.
        // The rejected inputs are a reversed range, both ends missing, a start below -1, a
        // zero-length suffix and a one-element array.
        assertEquals("bytes=0-99", RangeSpec.parse(new long[]{0, 99}).toString());
        assertEquals("bytes=100-", RangeSpec.parse(new long[]{100, -1}).toString());
        assertEquals("bytes=-500", RangeSpec.parse(new long[]{-1, 500}).toString());
        for (long[] bad : new long[][]{{5, 4}, {-1, -1}, {-2, 3}, {-1, 0}, {1}}) {
            assertThrows(IllegalArgumentException.class, () -> RangeSpec.parse(bad));
        }
    }

    @Test
    void codingChecks() {
        // The cases fit the argument order value, lower bound, lower-inclusive, upper bound,
        // upper-inclusive: 0 fails an exclusive lower bound of 0, 10 passes an inclusive upper
        // bound of 10, and 10 fails an exclusive one.
        assertFalse(CodingUtils.checkParamRange(0, 0, false, 10, true));
        assertTrue(CodingUtils.checkParamRange(10, 0, false, 10, true));
        assertFalse(CodingUtils.checkParamRange(10, 0, true, 10, false));
        // An empty string and a null both raise IllegalArgumentException instead of being
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> CodingUtils.assertStringNotNullOrEmpty("", "id"));
        assertThrows(IllegalArgumentException.class, () -> CodingUtils.assertParameterNotNull(null, "id"));
    }

    @Test
    void takenBareNameGetsNumbered() {
        // The bare name is resolved against the working directory, where the build's pom.xml
        // exists, so " (1)" goes in before the extension.
        assertEquals(Paths.get("pom(1).xml"), FileNameUtils.generateUniqueName("pom.xml"));
    }

    @Test
    void defaultParserReadsEnvelopeAndGivesNullOnFailure() {
        // Envelope code 1 marks success whatever the inner data's own success flag says. Code 2 is
        // parsed but unsuccessful. A non-200 status or a body that is not JSON yields null instead
        // of an exception.
        GenericResult<PutObjectResult> ok = ResponseParsers.putObjectResponseParser.parse(response(200,
                "{\"code\":1,\"message\":\"ok\",\"data\":{\"id\":\"9\",\"success\":false,\"errorMessage\":\"dup\"}}"));
        assertTrue(ok.isSuccessful());
        assertEquals("9", ok.getData().getId());
        assertEquals("dup", ok.getData().getErrorMessage());
        assertFalse(ResponseParsers.putObjectResponseParser.parse(response(200, "{\"code\":2}")).isSuccessful());
        assertNull(ResponseParsers.putObjectResponseParser.parse(response(500, "{\"code\":1}")));
        assertNull(ResponseParsers.putObjectResponseParser.parse(response(200, "not json")));
    }

    @Test
    void getObjectParserChoosesByHeaders() throws Exception {
        // A Content-Range header, here given in lower case, selects the stream path, and the body
        // is handed back as the object content.
        FileObject ranged = ResponseParsers.getObjectResponseParser.parse(
                response(206, "abc", "content-range", "bytes 0-2/9", "Content-Type", "application/octet-stream"));
        assertTrue(ranged.isSuccessful());
        assertEquals("abc", new String(ranged.getObjectContent().readAllBytes()));

        // An XML error becomes code 2, and the message is the Server header value, a colon and the
        // raw body.
        FileObject xml = ResponseParsers.getObjectResponseParser.parse(
                response(403, "<Error/>", "Content-Type", "application/xml", "Server", "oss"));
        assertEquals(2, xml.getCode());
        assertEquals("oss:<Error/>", xml.getMessage());

        // A JSON body is read as an envelope, so code 5 is unsuccessful and carries its message.
        FileObject json = ResponseParsers.getObjectResponseParser.parse(
                response(200, "{\"code\":5,\"message\":\"gone\"}", "Content-Type", "application/json"));
        assertFalse(json.isSuccessful());
        assertEquals("gone", json.getMessage());
    }

    @Test
    void errorHandlerThrowsOnlyForInvalidToken() {
        // Only envelope code 11 under status 200 throws, and that exception is marked as not
        // retryable. Other codes, bodies that are not JSON, and code 11 under a 401 status all
        // pass without an error.
        ErrorResponseHandler handler = new ErrorResponseHandler();
        TransportException e = assertThrows(TransportException.class,
                () -> handler.handle(response(200, "{\"code\":11,\"message\":\"expired\"}")));
        assertEquals("11", e.getErrorCode());
        assertEquals("expired", e.getErrorMessage());
        assertFalse(e.isShouldRetry());
        handler.handle(response(200, "{\"code\":2}"));
        handler.handle(response(200, "<html>"));
        handler.handle(response(401, "{\"code\":11}"));
    }

    @Test
    void builderMergesOriginalRequestAndBuildsUrl() {
        ClientConfiguration config = new ClientConfiguration();
        config.setUserAgent("ua");
        // The original request is merged in at build time: its X-HASH overrides the value set on
        // the builder, and its resource path gives /resource/file.
        PutObjectRequest original = new PutObjectRequest(new File("x"));
        original.addHeader("X-HASH", "h");
        original.getParameters().put("key", "a b/ü");
        RequestMessage request = new RequestMessageBuilder(new DefaultServiceClient(config, null))
                .setEndpoint(URI.create("http://localhost:81/"))
                .setResourcePath(original.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("X-HASH", "overwritten")
                .setInputStreamWithLength(new FixedLengthInputStream(new ByteArrayInputStream(new byte[5]), 4))
                .setOriginalRequest(original)
                .build();
        // Query values are percent-encoded as UTF-8: the space becomes %20 and the slash is
        // escaped as %2F.
        assertEquals("http://localhost:81/resource/file?key=a%20b%2F%C3%BC", request.buildUrl());
        assertEquals("h", request.getHeaders().get("X-HASH"));
        assertEquals("ua", request.getHeaders().get("User-Agent"));
        // The wrapper's length of 4 is used, not the 5 bytes underneath, and a known length turns
        // chunked encoding off.
        assertEquals(4, request.getContentLength());
        assertFalse(request.isUseChunkEncoding());
    }
}
