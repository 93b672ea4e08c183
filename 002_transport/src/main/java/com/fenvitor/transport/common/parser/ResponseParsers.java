/*
 * Holds one shared parser per operation result, all built once in the static block when the class
 * is first initialised. Most are DefaultResponseParser instances that differ only in the
 * TypeReference they carry. Object download uses GetObjectResponseParser, which sorts the result
 * by headers instead of a JSON envelope. The nested RequestIdResponseParser wraps the raw response
 * and decodes no body. None of these parsers keeps per-call fields, so one instance can be reused
 * for every response of its kind.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.DeleteObjectsResult;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.LoginResult;
import com.fenvitor.transport.model.MkdirResult;
import com.fenvitor.transport.model.PutObjectResult;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectResult;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResponseParsers {

    private static final Logger log = LoggerFactory.getLogger(ResponseParsers.class);


    /**
     * Every field is final and assigned in the static block, so each one is non-null as soon as
     * the class has initialised.
     */
    public static final DefaultResponseParser<PutObjectResult> putObjectResponseParser;

    public static final DefaultResponseParser<DeleteObjectsResult> deleteObjectsResponseParser;

    public static final DefaultResponseParser<CompleteMultipartUploadResult> completeMultipartUploadResponseParser;

    public static final DefaultResponseParser<UploadPartResult> uploadPartResponseParser;

    public static final DefaultResponseParser<InitiateMultipartUploadResult> initiateMultipartUploadResponseParser;

    public static final DefaultResponseParser<LoginResult> loginResponseParser;
    public static final DefaultResponseParser<MkdirResult> mkdirResponseParser;

    /**
     * The only entry with no TypeReference: download results are told apart by headers rather than
     * decoded from a JSON envelope.
     */
    public static final GetObjectResponseParser getObjectResponseParser;

    /**
     * Listing results are a bare List of FileMode inside the GenericResult, not a dedicated result
     * class.
     */
    public static final DefaultResponseParser<List<FileMode>> listObjectsResponseParser;

    public static final DefaultResponseParser<StatObjectResult> statObjectsResponseParser;

    public static final DefaultResponseParser<ExistsObjectsResult> existsObjectsResponseParser;

    public static final DefaultResponseParser<StatMultipartResult> statMultipartResponseParser;



    static {


        // Each anonymous TypeReference subclass keeps its full generic type at run time. Passing
        // GenericResult.class instead would lose the inner type, and Jackson would then fill the
        // data with maps. No parser depends on another, so the order of assignments in this block
        // does not matter.
        TypeReference<GenericResult<UploadPartResult>> UploadPartResultTypeReference = new TypeReference<GenericResult<UploadPartResult>>() {
        };
        uploadPartResponseParser = new DefaultResponseParser<>(UploadPartResultTypeReference);

        TypeReference<GenericResult<PutObjectResult>> PutObjectResultTypeReference = new TypeReference<GenericResult<PutObjectResult>>() {
        };
        putObjectResponseParser = new DefaultResponseParser<>(PutObjectResultTypeReference);


        TypeReference<GenericResult<DeleteObjectsResult>> DeleteObjectsResultTypeReference = new TypeReference<GenericResult<DeleteObjectsResult>>() {
        };
        deleteObjectsResponseParser = new DefaultResponseParser<>(DeleteObjectsResultTypeReference);


        TypeReference<GenericResult<CompleteMultipartUploadResult>> CompleteMultipartUploadResultTypeReference = new TypeReference<GenericResult<CompleteMultipartUploadResult>>() {
        };
        completeMultipartUploadResponseParser = new DefaultResponseParser<>(CompleteMultipartUploadResultTypeReference);


        TypeReference<GenericResult<InitiateMultipartUploadResult>> InitiateMultipartUploadResultTypeReference = new TypeReference<GenericResult<InitiateMultipartUploadResult>>() {
        };
        initiateMultipartUploadResponseParser = new DefaultResponseParser<>(InitiateMultipartUploadResultTypeReference);

        TypeReference<GenericResult<LoginResult>> LoginResultTypeReference = new TypeReference<GenericResult<LoginResult>>() {
        };
        loginResponseParser = new DefaultResponseParser<>(LoginResultTypeReference);

        TypeReference<GenericResult<MkdirResult>> MkdirResultTypeReference = new TypeReference<GenericResult<MkdirResult>>() {
        };
        mkdirResponseParser = new DefaultResponseParser<>(MkdirResultTypeReference);

        getObjectResponseParser = new GetObjectResponseParser();


        TypeReference<GenericResult<List<FileMode>>> ListObjectsResultTypeReference = new TypeReference<GenericResult<List<FileMode>>>() {
        };
        listObjectsResponseParser = new DefaultResponseParser<>(ListObjectsResultTypeReference);


        TypeReference<GenericResult<StatObjectResult>> StatObjectResultTypeReference = new TypeReference<GenericResult<StatObjectResult>>() {
        };
        statObjectsResponseParser = new DefaultResponseParser<>(StatObjectResultTypeReference);

        TypeReference<GenericResult<ExistsObjectsResult>> ExistsObjectsResultTypeReference = new TypeReference<GenericResult<ExistsObjectsResult>>() {
        };
        existsObjectsResponseParser = new DefaultResponseParser<>(ExistsObjectsResultTypeReference);

        TypeReference<GenericResult<StatMultipartResult>> StatMultipartResultTypeReference = new TypeReference<GenericResult<StatMultipartResult>>() {
        };
        statMultipartResponseParser = new DefaultResponseParser<>(StatMultipartResultTypeReference);

    }



    /**
     * Parser for calls where no body is decoded: the result just keeps a reference to the
     * response.
     */
    public static final class RequestIdResponseParser implements ResponseParser<VoidResult> {

        public VoidResult parse(ResponseMessage response) {
            try {
                VoidResult result = new VoidResult();
                result.setResponse(response);
                return result;
            } finally {
                // Runs before the caller receives the VoidResult, so the response stored in it is
                // already closed.
                TransportUtils.safeCloseResponse(response);
            }
        }
    }
}
