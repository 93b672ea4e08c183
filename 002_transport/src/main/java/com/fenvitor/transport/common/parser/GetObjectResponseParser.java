/*
 * Sorts a download response into a FileObject by looking at its headers, with code 1 for content
 * and 2 for an error, and hands over the open content stream when the response holds content.
 * Checks run in a fixed order: a Content-Range header first, then substrings of Content-Type, then
 * a request-id header, and last a JSON body read straight into FileObject.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.utils.ObjectMapperUtils;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.FileObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetObjectResponseParser implements ResponseParser<FileObject> {

    private static final Logger log = LoggerFactory.getLogger(GetObjectResponseParser.class);

    @Override
    public FileObject parse(ResponseMessage response) {
        Map<String, String> headers = response.getHeaders();
        String server = headers.get("Server");
        // A missing Content-Type header reads as empty and matches none of the type branches.
        String contentType = headers.getOrDefault("Content-Type", "");
        FileObject getObjectResult = null;
        // Checked before Content-Type, so a ranged response counts as content even when its type
        // is application/xml.
        if (headers.containsKey("Content-Range")){
            getObjectResult = new FileObject();
            getObjectResult.setCode(1);
            getObjectResult.setMessage("success");
            // The stream is passed on unread and the response is not closed on this path, so the
            // content stays readable from the result.
            getObjectResult.setObjectContent(response.getContent());

        }else if(contentType.contains("octet-stream") || contentType.contains("x-msdownload")){
            getObjectResult = new FileObject();
            getObjectResult.setCode(1);
            getObjectResult.setMessage("success");
            getObjectResult.setObjectContent(response.getContent());
        } else if(contentType.contains("application/xml")){
            getObjectResult = new FileObject();
            getObjectResult.setCode(2);
            // Joins the Server header and the error body with a colon; when there is no Server
            // header, the message starts with null:.
            getObjectResult.setMessage(server+":"+ response.getErrorResponseAsString());
        } else  if(contentType.contains("text/html")){
            getObjectResult = new FileObject();
            getObjectResult.setCode(1);
            getObjectResult.setMessage("success");
            getObjectResult.setObjectContent(response.getContent());
        }else if (headers.containsKey("x-tos-request-id")){
            getObjectResult = new FileObject();
            getObjectResult.setCode(2);
            getObjectResult.setMessage(response.getBody());
        }else{
            try {
                // Only this fallback closes the response; a body that fails to parse is logged,
                // and the method then returns the still-null result.
                return  ObjectMapperUtils.objectMapper.readValue(response.getBody(), FileObject.class);
            } catch (Exception e) {
                log.error("GetObjectResponseParser error {}", response, e);
            }finally {
                TransportUtils.safeCloseResponse(response);
            }
        }

        return getObjectResult;
    }


}
