/*
 * Sends the four steps of a multipart upload (initiate, upload part, complete, abort) as HTTP
 * requests through the inherited doOperation. Each public method validates its request, builds
 * headers, wraps the body and assembles a RequestMessage with RequestMessageBuilder, then hands it
 * to a response parser. Initiate uses POST with a JSON body and is made retryable by the
 * isRetryablePostRequest override. Complete and abort send JSON bodies by PUT, while uploadPart
 * streams raw part data by PUT and reports progress events to the request's listener. Every method
 * except initiate requires a non-empty upload id.
 */
package com.fenvitor.transport.internal;

import static com.fenvitor.transport.common.parser.ResponseParsers.completeMultipartUploadResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.initiateMultipartUploadResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.uploadPartResponseParser;
import static com.fenvitor.transport.common.utils.CodingUtils.assertParameterNotNull;
import static com.fenvitor.transport.common.utils.CodingUtils.assertStringNotNullOrEmpty;
import static com.fenvitor.transport.common.utils.CodingUtils.checkParamRange;
import static com.fenvitor.transport.internal.support.TransportUtils.COMMON_RESOURCE_MANAGER;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.utils.IOUtils;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;
import com.fenvitor.transport.model.WebServiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartOperation extends Operation {

    private final static Logger log = LoggerFactory.getLogger(MultipartOperation.class);

    /**
     * Upper bound passed to the part number range check in uploadPart.
     */
    private final static int MAX_PART_NUMBER = 10000;

    public MultipartOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    /**
     * Only initiate requests are forced retryable here; any other POST request is left to the base
     * class's rule.
     */
    @Override
    protected boolean isRetryablePostRequest(WebServiceRequest request) {
        if (request instanceof InitiateMultipartUploadRequest) {
            return true;
        }
        return super.isRetryablePostRequest(request);
    }

    /**
     * @param abortMultipartUploadRequest 中断blob块传输
     */
    public VoidResult abortMultipartUpload(AbortMultipartUploadRequest abortMultipartUploadRequest)
            throws TransportException {
        // The checks run before any body is built, so a missing endpoint, resource path or upload
        // id fails before a request is sent.
        assertParameterNotNull(abortMultipartUploadRequest,
                "abortMultipartUploadRequest");
        assertParameterNotNull(abortMultipartUploadRequest.getEndpoint(),
                "Endpoint");
        assertParameterNotNull(abortMultipartUploadRequest.getResourcePath(),
                "ResourcePath");
        String uploadId = abortMultipartUploadRequest.getUploadId();
        assertStringNotNullOrEmpty(uploadId, "uploadId");

        Map<String, String> headers = new HashMap<>();

        headers.put("Content-Type",
                "application/json");

        // The serialized request object becomes a fixed-length body, which the builder takes
        // together with its length.
        FixedLengthInputStream inputStream = bodyStream(abortMultipartUploadRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(abortMultipartUploadRequest))
                .setResourcePath(abortMultipartUploadRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .setHeaders(headers)
                .setInputStreamWithLength(inputStream)
                .setOriginalRequest(abortMultipartUploadRequest).build();
        // Parsed with the inherited requestIdResponseParser, using the two-argument doOperation,
        // as uploadPart also does.
        return doOperation(request, requestIdResponseParser);
    }

    public GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(
            CompleteMultipartUploadRequest completeMultipartUploadRequest)
            throws TransportException {
        assertParameterNotNull(completeMultipartUploadRequest,
                "completeMultipartUploadRequest");
        assertParameterNotNull(completeMultipartUploadRequest.getEndpoint(),
                "Endpoint");
        assertParameterNotNull(completeMultipartUploadRequest.getResourcePath(),
                "ResourcePath");
        String uploadId = completeMultipartUploadRequest.getUploadID();
        assertStringNotNullOrEmpty(uploadId, "uploadID");
        // Besides the upload id, the total must be non-null before the body is serialized.
        assertParameterNotNull(completeMultipartUploadRequest.getTotal(),
                "Total");

        Map<String, String> headers = new HashMap<>();

        headers.put("Content-Type",
                "application/json");

        FixedLengthInputStream inputStream = bodyStream(completeMultipartUploadRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(completeMultipartUploadRequest))
                .setResourcePath(completeMultipartUploadRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .setHeaders(headers)
                .setInputStreamWithLength(inputStream)
                .setOriginalRequest(completeMultipartUploadRequest).build();
        // Passes true as the extra doOperation argument, as initiateMultipartUpload does, whereas
        // abort and uploadPart use the two-argument form.
        return doOperation(request, completeMultipartUploadResponseParser, true);
    }

    /**
     * 初始化blob块传输
     */
    public GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(
            InitiateMultipartUploadRequest initiateMultipartUploadRequest)
            throws TransportException {
        assertParameterNotNull(initiateMultipartUploadRequest,
                "initiateMultipartUploadRequest");
        assertParameterNotNull(initiateMultipartUploadRequest.getEndpoint(),
                "Endpoint");
        assertParameterNotNull(initiateMultipartUploadRequest.getResourcePath(),
                "ResourcePath");

        FixedLengthInputStream inputStream = bodyStream(initiateMultipartUploadRequest.toBody());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type",
                "application/json");

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(initiateMultipartUploadRequest))
                .setResourcePath(initiateMultipartUploadRequest.getResourcePath())
                .setMethod(HttpMethod.POST)
                .setHeaders(headers)
                .setInputStreamWithLength(inputStream)
                .setOriginalRequest(initiateMultipartUploadRequest).build();
        return doOperation(request, initiateMultipartUploadResponseParser, true);

    }

    /**
     * 上传块
     */
    public GenericResult<UploadPartResult> uploadPart(UploadPartRequest uploadPartRequest)
            throws TransportException {
        assertParameterNotNull(uploadPartRequest, "uploadPartRequest");
        assertParameterNotNull(uploadPartRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(uploadPartRequest.getResourcePath(), "ResourcePath");
        String uploadId = uploadPartRequest.getUploadId();
        assertStringNotNullOrEmpty(uploadId, "uploadId");

        // The raw stream is checked for null before buildPartialStream reads it, so the caller
        // gets the resource-bundle message instead of a failure inside the wrapper.
        if (uploadPartRequest.getInputStream() == null) {
            throw new IllegalArgumentException(COMMON_RESOURCE_MANAGER.getString("MustSetContentStream"));
        }

        InputStream repeatableInputStream = null;
        try {
            // The part slice is wrapped by IOUtils.newRepeatableInputStream. An IOException is
            // logged and rethrown as TransportException, whose (String, Throwable) constructor
            // gives it code "Unknown" and retry false.
            repeatableInputStream = IOUtils.newRepeatableInputStream(uploadPartRequest.buildPartialStream());
        } catch (IOException ex) {
            log.error("Cannot wrap to repeatable input stream: ", ex);
            throw new TransportException("Cannot wrap to repeatable input stream: ", ex);
        }

        int partNumber = uploadPartRequest.getPartNumber();
        // The part number is checked against the bounds 0 and MAX_PART_NUMBER (10000), passing the
        // flags false and true for those two bounds; a failure throws IllegalArgumentException
        // with the bundle's message.
        if (!checkParamRange(partNumber, 0L, false, MAX_PART_NUMBER, true)) {
            throw new IllegalArgumentException(COMMON_RESOURCE_MANAGER.getString("PartNumberOutOfRange"));
        }

        Map<String, String> headers = new HashMap<>();
        populateUploadPartOptionalHeaders(uploadPartRequest, headers);

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(uploadPartRequest))
                .setResourcePath(uploadPartRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .setHeaders(headers)
                .setInputStream(repeatableInputStream)
                .setInputSize(uploadPartRequest.getPartSize())
                .setUseChunkEncoding(uploadPartRequest.isUseChunkEncoding())
                .setOriginalRequest(uploadPartRequest).build();

        GenericResult<UploadPartResult> result = null;

        ProgressListener listener = uploadPartRequest.getProgressListener();

        // The listener gets STARTED before the call and COMPLETED only after doOperation returns.
        // Any RuntimeException, including TransportException, publishes FAILED and is rethrown
        // unchanged.
        try {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_PART_STARTED_EVENT);
            result = doOperation(request, uploadPartResponseParser);
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_PART_COMPLETED_EVENT);
        } catch (RuntimeException e) {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_PART_FAILED_EVENT);
            throw e;
        }

        // The parsed result gets its part number and size from the request, replacing whatever the
        // parser set.
        result.getData().setPartNumber(partNumber);
        result.getData().setPartSize(uploadPartRequest.getPartSize());

        return result;
    }

    /**
     * Adds the part number and upload id to each part request, e.g. part 3 of upload "abc" gives
     * X-PART-NUMBER "3" and X-UPLOAD-ID "abc".
     */
    private static void populateUploadPartOptionalHeaders(UploadPartRequest uploadPartRequest,
                                                          Map<String, String> headers) {
        headers.put("X-PART-NUMBER",
                String.valueOf(uploadPartRequest.getPartNumber()));
        headers.put("X-UPLOAD-ID", uploadPartRequest.getUploadId());
        // Content-Length is set only without chunk encoding, since a chunked HTTP body declares no
        // total length; a 5242880-byte part gives Content-Length "5242880".
        if (!uploadPartRequest.isUseChunkEncoding()) {
            long partSize = uploadPartRequest.getPartSize();
            headers.put("Content-Length", Long.toString(partSize));
        }
        // Content-MD5 is optional and sent only when the request carries a digest; its value is
        // passed through as given.
        if (uploadPartRequest.getMd5Digest() != null) {
            headers.put("Content-MD5", uploadPartRequest.getMd5Digest());
        }

    }

}
