/*
 * Builds HTTP requests for file and directory operations and hands each one, with a matching
 * response parser, to the inherited doOperation. Every public method first asserts that its
 * required request fields are non-null. It then uses RequestMessageBuilder to set the endpoint,
 * resource path and HTTP method, plus either query parameters (list, stat) or a JSON body stream
 * from the request's toBody(). Uploads of a local file go through writeObjectInternal, and
 * downloads go through getObject. Both of these publish TRANSFER_STARTED and then COMPLETED or
 * FAILED events to the request's progress listener. For downloads, completion is tied to the
 * caller reaching the end of the returned content stream.
 */
package com.fenvitor.transport.internal;

import static com.fenvitor.transport.common.parser.ResponseParsers.deleteObjectsResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.existsObjectsResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.getObjectResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.listObjectsResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.mkdirResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.putObjectResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.statMultipartResponseParser;
import static com.fenvitor.transport.common.parser.ResponseParsers.statObjectsResponseParser;
import static com.fenvitor.transport.common.utils.CodingUtils.assertParameterNotNull;
import static com.fenvitor.transport.event.ProgressPublisher.publishProgress;
import static com.fenvitor.transport.internal.support.TransportUtils.populateResponseHeaderParameters;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.comm.io.RepeatableFileInputStream;
import com.fenvitor.transport.common.parser.ResponseParser;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.common.utils.IOUtils;
import com.fenvitor.transport.common.utils.RangeSpec;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressInputStream;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.DeleteObjectsRequest;
import com.fenvitor.transport.model.DeleteObjectsResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.GetObjectRequest;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.ListObjectsRequest;
import com.fenvitor.transport.model.MkdirRequest;
import com.fenvitor.transport.model.MkdirResult;
import com.fenvitor.transport.model.PutObjectByAsperaRequest;
import com.fenvitor.transport.model.PutObjectRequest;
import com.fenvitor.transport.model.PutObjectResult;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectRequest;
import com.fenvitor.transport.model.StatObjectResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object Operations
 */
public class ObjectOperation extends Operation {
    /**
     * Within this class the logger is used only by writeObjectInternal, to report a rejected or
     * unopenable upload file.
     */
    private final static Logger log = LoggerFactory.getLogger(ObjectOperation.class);

    public ObjectOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    /**
     * Sends the local file's bytes as a PUT body. Only the file reference is checked for null
     * here; writeObjectInternal also validates and opens the file, and either step can throw
     * TransportException.
     */
    public GenericResult<PutObjectResult> putObject(PutObjectRequest putObjectRequest) throws TransportException {
        assertParameterNotNull(putObjectRequest, "putObjectRequest");
        assertParameterNotNull(putObjectRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(putObjectRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(putObjectRequest.getFile(), "file");

        return writeObjectInternal(putObjectRequest, putObjectResponseParser);
    }

    /**
     * Every field asserted below must be non-null. The request sends no local file bytes, only a
     * JSON body built by toBody(). Unlike putObject, this method publishes no progress events.
     */
    public GenericResult<PutObjectResult> putObjectByAspera(PutObjectByAsperaRequest putObjectByAsperaRequest) throws TransportException {
        assertParameterNotNull(putObjectByAsperaRequest, "putObjectRequest");
        assertParameterNotNull(putObjectByAsperaRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(putObjectByAsperaRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(putObjectByAsperaRequest.getPath(), "path");
        assertParameterNotNull(putObjectByAsperaRequest.getTmpPath(), "tmpPath");
        assertParameterNotNull(putObjectByAsperaRequest.getHash(), "hash");
        assertParameterNotNull(putObjectByAsperaRequest.getHashType(), "hashType");
        assertParameterNotNull(putObjectByAsperaRequest.getChannel(), "channel");
        assertParameterNotNull(putObjectByAsperaRequest.getModifyTimeMillis(), "modifyTimeMillis");
        assertParameterNotNull(putObjectByAsperaRequest.getSize(), "size");

        // The serialized body is wrapped as a FixedLengthInputStream so it can be passed to
        // setInputStreamWithLength below.
        FixedLengthInputStream inputStream = bodyStream(putObjectByAsperaRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(putObjectByAsperaRequest))
                .setResourcePath(putObjectByAsperaRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(putObjectByAsperaRequest)
                .setInputStreamWithLength(inputStream)
                .build();

        // The third argument is false here, as in all the JSON and query requests; only the two
        // file-transfer paths pass true.
        return doOperation(request, ResponseParsers.putObjectResponseParser, false);
    }

    /**
     * Returns the parsed FileObject with its content stream still unread; the caller consumes that
     * stream, and doing so drives the completion event.
     */
    public FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException {
        assertParameterNotNull(getObjectRequest, "getObjectRequest");
        assertParameterNotNull(getObjectRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(getObjectRequest.getResourcePath(), "ResourcePath");

        // The headers map receives an optional Range header and an optional traffic-limit header.
        Map<String, String> headers = new HashMap<String, String>();
        populateGetObjectRequestHeaders(getObjectRequest, headers);

        // Maps the requested response-header overrides into query parameters.
        Map<String, String> params = new HashMap<String, String>();
        populateResponseHeaderParameters(params, getObjectRequest.getResponseHeaders());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(getObjectRequest))
                .setResourcePath(getObjectRequest.getResourcePath())
                .setMethod(HttpMethod.GET)
                .setHeaders(headers)
                .setParameters(params)
                .setOriginalRequest(getObjectRequest).build();

        // When an absolute URL is present, the request is flagged to use a URL signature and is
        // given that URL. The endpoint and resource path are still set by the builder above.
        if (getObjectRequest.getAbsoluteUrl() != null) {
            request.setUseUrlSignature(true);
            request.setAbsoluteUrl(getObjectRequest.getAbsoluteUrl());
        }

        ProgressListener listener = getObjectRequest.getProgressListener();
        FileObject fileObject = null;
        try {
            // The started event is published before the network call, so a listener sees a start
            // even when doOperation throws.
            publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);
            fileObject = doOperation(request, getObjectResponseParser, true);

            // The content is wrapped only when the result is successful and its stream is
            // non-null; otherwise this method publishes no completion event.
            if (fileObject.isSuccessful()) {
                InputStream instream = fileObject.getObjectContent();
                if (instream != null) {
                    // The anonymous subclass overrides onEOF, so TRANSFER_COMPLETED is published
                    // from the wrapping stream rather than in this method.
                    ProgressInputStream progressInputStream
                            = new ProgressInputStream(instream, listener) {
                        @Override
                        protected void onEOF() {
                            publishProgress(getListener(), ProgressEventType.TRANSFER_COMPLETED_EVENT);
                        }
                    };
                    fileObject.setObjectContent(progressInputStream);
                }
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here. The failed event is published, then the same
            // exception is rethrown unchanged.
            publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            throw e;
        }

        return fileObject;
    }

    /**
     * Creates a directory by POSTing a JSON body, and returns the result produced by
     * mkdirResponseParser.
     */
    public GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest) {
        assertParameterNotNull(mkdirRequest, "MkdirRequest");
        assertParameterNotNull(mkdirRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(mkdirRequest.getResourcePath(), "ResourcePath");

        FixedLengthInputStream inputStream = bodyStream(mkdirRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(mkdirRequest))
                .setResourcePath(mkdirRequest.getResourcePath())
                .setMethod(HttpMethod.POST)
                .setInputStreamWithLength(inputStream)
                .setOriginalRequest(mkdirRequest)
                .addHeader("content-type", "application/json")
                .build();

        return doOperation(request, mkdirResponseParser, false);
    }

    /**
     * Deletion is sent as a PUT with a JSON body, not as an HTTP DELETE. The file-mode list must
     * be non-null but may be empty as far as this method checks.
     */
    public GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest) {
        assertParameterNotNull(deleteObjectsRequest, "deleteObjectsRequest");
        assertParameterNotNull(deleteObjectsRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(deleteObjectsRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(deleteObjectsRequest.getFileModeList(), "FileModeList");

        FixedLengthInputStream inputStream = bodyStream(deleteObjectsRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(deleteObjectsRequest))
                .setResourcePath(deleteObjectsRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(deleteObjectsRequest)
                .setInputStreamWithLength(inputStream)
                .build();

        return doOperation(request, deleteObjectsResponseParser, false);
    }

    /**
     * A GET with the id as a query parameter; for example, an id of 42 is sent as "42" through
     * String.valueOf.
     */
    public GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest) {
        assertParameterNotNull(listObjectsRequest, "listObjectsRequest");
        assertParameterNotNull(listObjectsRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(listObjectsRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(listObjectsRequest.getId(), "id");

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(listObjectsRequest))
                .setResourcePath(listObjectsRequest.getResourcePath())
                .addParameter("id", String.valueOf(listObjectsRequest.getId()))
                .setMethod(HttpMethod.GET)
                .setOriginalRequest(listObjectsRequest)
                .build();

        return doOperation(request, listObjectsResponseParser, false);
    }

    /**
     * Sends id and parent as decimal strings through String.valueOf, and passes type as it stands;
     * all three are asserted non-null first.
     */
    public GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest) {
        assertParameterNotNull(statObjectRequest, "statObjectRequest");
        assertParameterNotNull(statObjectRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(statObjectRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(statObjectRequest.getId(), "id");
        assertParameterNotNull(statObjectRequest.getParent(), "parent");
        assertParameterNotNull(statObjectRequest.getType(), "type");

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(statObjectRequest))
                .setResourcePath(statObjectRequest.getResourcePath())
                .addParameter("id", String.valueOf(statObjectRequest.getId()))
                .addParameter("parent", String.valueOf(statObjectRequest.getParent()))
                .addParameter("type", statObjectRequest.getType())
                .setMethod(HttpMethod.GET)
                .setOriginalRequest(statObjectRequest)
                .build();

        return doOperation(request, statObjectsResponseParser, false);
    }

    /**
     * Sends the meta list as a JSON PUT body, and the response is parsed by
     * existsObjectsResponseParser.
     */
    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest) {
        assertParameterNotNull(existsObjectsRequest, "existsObjectsRequest");
        assertParameterNotNull(existsObjectsRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(existsObjectsRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(existsObjectsRequest.getMetaList(), "MetaList");

        FixedLengthInputStream inputStream = bodyStream(existsObjectsRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(existsObjectsRequest))
                .setResourcePath(existsObjectsRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(existsObjectsRequest)
                .setInputStreamWithLength(inputStream)
                .build();

        return doOperation(request, existsObjectsResponseParser, false);
    }

    /**
     * Requires non-null ids, which are serialized by toBody() into a JSON PUT body.
     */
    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest) {
        assertParameterNotNull(statMultipartRequest, "existsObjectsRequest");
        assertParameterNotNull(statMultipartRequest.getEndpoint(), "Endpoint");
        assertParameterNotNull(statMultipartRequest.getResourcePath(), "ResourcePath");
        assertParameterNotNull(statMultipartRequest.getIds(), "ids");

        FixedLengthInputStream inputStream = bodyStream(statMultipartRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(statMultipartRequest))
                .setResourcePath(statMultipartRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(statMultipartRequest)
                .setInputStreamWithLength(inputStream)
                .build();

        return doOperation(request, statMultipartResponseParser, false);
    }

    /**
     * Generic over PutObjectRequest subtypes, so any subtype's file, endpoint and listener can be
     * used with a caller-chosen parser type T.
     */
    private <RequestType extends PutObjectRequest, T> T writeObjectInternal(
            RequestType originalRequest, ResponseParser<T> responseParser) {
        File toUpload = originalRequest.getFile();
        // The file is checked before it is opened. A rejected file is logged at info level and
        // raised as a TransportException carrying its path.
        if (!IOUtils.checkFile(toUpload)) {
            log.info("Illegal file path: " + toUpload.getPath());
            throw new TransportException("Illegal file path: " + toUpload.getPath());
        }

        InputStream repeatableInputStream = null;
        try {
            // An IOException while opening the file is logged and rethrown as a TransportException
            // with the original exception as its cause.
            repeatableInputStream = new RepeatableFileInputStream(toUpload);
        } catch (IOException ex) {
            log.error("Cannot locate file to upload: ", ex);
            throw new TransportException("Cannot locate file to upload: ", ex);
        }

        // The declared input size is File.length(), read when the request is built rather than
        // while the stream is read.
        RequestMessage httpRequest = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(originalRequest))
                .setResourcePath(originalRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .setInputStream(repeatableInputStream)
                .setInputSize(toUpload.length())
                .setOriginalRequest(originalRequest)
                .build();

        ProgressListener listener = originalRequest.getProgressListener();
        T result = null;
        try {
            // Unlike getObject, completion is published as soon as doOperation returns, because
            // the body has been sent during that call.
            publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);
            result = doOperation(httpRequest, responseParser, true);
            publishProgress(listener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        } catch (RuntimeException e) {
            publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            throw e;
        }

        return result;
    }

    /**
     * Returns true when the request's header map holds a non-null value under the exact key
     * "Range".
     */
    private boolean hasRangeInRequest(GetObjectRequest getObjectRequest) {
        return getObjectRequest.getHeaders().get("Range") != null;
    }

    /**
     * Fills the caller-supplied map in place. The Range header is added first, then the traffic
     * limit, and each is skipped when its input is absent or not positive.
     */
    private static void populateGetObjectRequestHeaders(GetObjectRequest getObjectRequest,
                                                        Map<String, String> headers) {
        // Range
        if (getObjectRequest.getRange() != null) {
            // Runs only for a non-null range array, which is converted into a header value by
            // RangeSpec.
            addGetObjectRangeHeader(getObjectRequest.getRange(), headers);
        }
        // traffic limit
        populateTrafficLimitHeader(headers, getObjectRequest.getTrafficLimit());
    }

    /**
     * Sets Content-Length to the decimal byte count and Content-MD5 to the Base64 of the MD5
     * digest. For example, a 16-byte digest becomes a 24-character Base64 string, and empty
     * content yields a length of "0".
     */
    private static void addDeleteObjectsRequiredHeaders(Map<String, String> headers, byte[] rawContent) {
        headers.put("Content-Length", String.valueOf(rawContent.length));
        byte[] md5 = BinaryUtil.calculateMd5(rawContent);
        String md5Base64 = BinaryUtil.toBase64String(md5);
        headers.put("Content-MD5", md5Base64);
    }

    /**
     * Delegates first so that both the length and digest headers are present, then adds
     * encoding-type "url" to the same map.
     */
    private static void addDeleteVersionsRequiredHeaders(Map<String, String> headers, byte[] rawContent) {
        addDeleteObjectsRequiredHeaders(headers, rawContent);
        headers.put("encoding-type", "url");
    }

    /**
     * RangeSpec.parse turns the long array into a spec, and its toString form becomes the Range
     * value, overwriting any existing entry under that key.
     */
    private static void addGetObjectRangeHeader(long[] range, Map<String, String> headers) {
        RangeSpec rangeSpec = RangeSpec.parse(range);
        headers.put("Range", rangeSpec.toString());
    }

    /**
     * The header is added only for a strictly positive limit; for example, 819200 is sent as
     * "819200", while 0 or a negative value omits it.
     */
    private static void populateTrafficLimitHeader(Map<String, String> headers, int limit) {
        if (limit > 0) {
            headers.put("x-oss-traffic-limit", String.valueOf(limit));
        }
    }
}
