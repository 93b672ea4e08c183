/*
 * Wraps a remote file and result-file HTTP service behind one shared RestTemplate. Every call
 * passes the endpoint to the request object's url method to build its URL, sends the JWT in the
 * X-JWT-TOKEN header with a fixed User-Agent, and decodes the reply as a TransporterResult
 * envelope. Query and change calls return the envelope's data, or log and return null. The plan
 * upload and the two downloaded notifications discard the reply. Two methods build on the
 * single-call ones: a retry loop with 30-second pauses for result-file detail, and an id-cursor
 * pager that gathers every result file of a group.
 */
package com.fenvitor.infra.api.transporter;

import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFileRequest;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFilesRequest;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanRequest;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanResponse;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.api.transporter.supports.TransporterResult;
import com.fenvitor.infra.utils.BlockUtils;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class TransporterApi {

    private static final Logger log = LoggerFactory.getLogger(TransporterApi.class);

    /**
     * Built once in the constructor and used by every call below, so the timeouts set there apply
     * to all requests made through this component.
     */
    private RestTemplate restTemplate;

    /**
     * A connection must open within 10 seconds and each read must return within 60 seconds;
     * otherwise RestTemplate throws a ResourceAccessException to the caller instead of the method
     * returning null.
     */
    public TransporterApi() {
        restTemplate = new RestTemplateBuilder()
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(60)).build();
    }

    /**
     * Lists files through a GET whose parameters live only in the URL built by the request. It
     * returns the envelope's data list, or null when the status is not 2xx or the envelope reports
     * failure.
     */
    public List<FileMode> subFiles(String endpoint, String JWTToken, SubFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        // The token is passed as given; these methods neither check it nor refresh it.
        headers.set("X-JWT-TOKEN", JWTToken);
        // A GET carries no body, so the entity holds only the headers.
        HttpEntity<String> entity = new HttpEntity<>(headers);

        // The anonymous subclass keeps the full generic type, so Jackson can decode the data field
        // as a list of FileMode rather than untyped maps.
        ParameterizedTypeReference<TransporterResult<List<FileMode>>> type = new ParameterizedTypeReference<TransporterResult<List<FileMode>>>() {
        };
        // With RestTemplate's default error handler, 4xx and 5xx replies throw before this line
        // returns. The non-2xx branch below therefore only sees other status codes, such as
        // redirects that were not followed.
        ResponseEntity<TransporterResult<List<FileMode>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<FileMode>> body = response.getBody();
            // A 2xx status alone is not enough: the envelope's own success flag decides whether
            // the data is returned.
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("subFiles error body: {}", body);
            }
        } else {
            log.error("subFiles error {}", response);
        }
        return null;
    }

    /**
     * Deletion is sent as a PUT with the request object serialized as the body, not as an HTTP
     * DELETE. On failure it returns null after logging, just like the query methods.
     */
    public DeleteResourceFileResponse delete(String endpoint, String JWTToken, DeleteResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<DeleteResourceFileRequest> entity = new HttpEntity<>(request, headers);

        ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>>() {
        };
        ResponseEntity<TransporterResult<DeleteResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<DeleteResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("delete error body: {}", body);
            }
        } else {
            log.error("delete error {}", response);
        }
        return null;
    }

    /**
     * Creates a directory through a POST whose body is the serialized request. The created
     * resource's data comes back from the envelope, or null when the call fails.
     */
    public MkdirResourceFileResponse mkdir(String endpoint, String JWTToken, MkdirResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<MkdirResourceFileRequest> entity = new HttpEntity<>(request, headers);

        ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>>() {
        };
        ResponseEntity<TransporterResult<MkdirResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<MkdirResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("mkdir error body: {}", body);
            }
        } else {
            log.error("mkdir error {}", response);
        }
        return null;
    }

    /**
     * Reads one resource's attributes through a GET with no body and returns the envelope's data,
     * or null.
     */
    public StatResourceFileResponse stat(String endpoint, String JWTToken, StatResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>>() {
        };
        ResponseEntity<TransporterResult<StatResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<StatResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("stat error body: {}", body);
            }
        } else {
            log.error("stat error {}", response);
        }
        return null;
    }

    /**
     * Retries the single-call resultFileDetail up to attempt times, pausing 30 seconds after each
     * null result. For example, with attempt 3, null on the first two calls and data on the third,
     * the method returns after two pauses, about 60 seconds. With attempt 0 or less it makes no
     * call and returns null. An exception from any call ends the loop at once and propagates.
     */
    public ResultFileAttributeBean resultFileDetail(String endpoint, String JWTToken, ResultFileAttributeRequest request, int attempt) {
        ResultFileAttributeBean attribute = null;
        for (int i = 0; i < attempt; i++) {
            attribute = resultFileDetail(endpoint, JWTToken, request);
            // A non-null result stops the loop straight away, so a success is never followed by a
            // pause.
            if (attribute != null) {
                break;
            }
            // 休眠 30s
            BlockUtils.sleep(30 * 1000);
        }
        return attribute;
    }

    /**
     * Fetches one result file's attributes through a GET with headers only. It returns null on a
     * non-2xx status or an unsuccessful envelope, which is the signal the retry overload above
     * uses to try again.
     */
    public ResultFileAttributeBean resultFileDetail(String endpoint, String JWTToken, ResultFileAttributeRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>> type = new ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>>() {
        };
        ResponseEntity<TransporterResult<ResultFileAttributeBean>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<ResultFileAttributeBean> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("ResultFileAttributeRequest error body: {}", body);
            }
        } else {
            log.error("ResultFileAttributeRequest error {}", response);
        }
        return null;
    }

    /**
     * Lists result files through a GET built entirely from the request's URL. It returns the
     * decoded list or null, with the same envelope checks as the other queries.
     */
    public List<ResultFileModelBean> subResultFiles(String endpoint, String JWTToken, ListResultFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {
        };
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("ListResultFilesRequest error body: {}", body);
            }
        } else {
            log.error("ListResultFilesRequest error {}", response);
        }
        return null;
    }

    /**
     * Same GET, decoding and null-on-failure path as the other list queries, with the URL formed
     * by the job-id request.
     */
    public List<ResultFileModelBean> findResultFilesByJobId(String endpoint, String JWTToken, ListResultFilesByJobIdRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {
        };
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("ListResultFilesByJobIdRequest error body: {}", body);
            }
        } else {
            log.error("ListResultFilesByJobIdRequest error {}", response);
        }
        return null;
    }

    /**
     * Pages through a group's result files in pages of 3000. Each request carries the id of the
     * last record from the previous page. The caller's request object is changed in place, and its
     * id and count are left holding the values of the last page fetched.
     */
    public List<ResultFileModelBean> findAllResultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
        // The page size is also the stop test below: a page shorter than count is taken as the
        // last one.
        int count = 3000;
        long id = 0;
        List<ResultFileModelBean> list = null;
        while (true) {
            // The first page starts from id 0; later pages start from the cursor set at the bottom
            // of the loop.
            request.setId(id);
            request.setCount(count);
            List<ResultFileModelBean> resultFiles = findResultFilesByGroupId(endpoint, JWTToken, request);
            // The first page's list becomes the accumulator itself, and later pages are appended
            // to it. If the first page comes back null, the method returns null. If a later page
            // is null, the records gathered so far are returned.
            if (list == null) {
                list = resultFiles;
            } else if (!CollectionUtils.isEmpty(resultFiles)) {
                list.addAll(resultFiles);
            }

            // Example with 7000 records: pages of 3000, 3000 and 1000 arrive, and the third one
            // ends the loop. With exactly 6000 records, a third request is made, and its empty or
            // null page ends the loop.
            if (resultFiles == null || resultFiles.size() != count) {
                break;
            }
            // The next cursor is the id of the last record in this page, so each page must come
            // back ordered by id for the paging to move forward.
            id = resultFiles.get(resultFiles.size() - 1).getId();
        }

        return list;
    }

    /**
     * A single page query for the pager above. The URL is rebuilt from the request on every call,
     * so it picks up the id and count that findAllResultFiles sets just before each call.
     */
    public List<ResultFileModelBean> findResultFilesByGroupId(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {
        };
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                log.error("ListResultFilesByGroupIdRequest error body: {}", body);
            }
        } else {
            log.error("ListResultFilesByGroupIdRequest error {}", response);
        }
        return null;
    }

    /**
     * Posts a resource plan as a JSON body. The reply is decoded as a ResourcePlanResponse
     * envelope but is not read or returned. A non-2xx status raises an exception from RestTemplate
     * rather than a log entry.
     */
    public void uploadPlan(String endpoint, String JWTToken, ResourcePlanRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        // The JSON content type is set explicitly here because this call, unlike the query
        // methods, sends a serialized object as its body.
        headers.set("Content-Type", "application/json");
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<ResourcePlanRequest> entity = new HttpEntity<>(request, headers);

        ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>() {
        };
        restTemplate.exchange(url, HttpMethod.POST, entity, type);

    }

    /**
     * Marks several result files as downloaded through a PUT with a JSON body. The reply is
     * decoded with the plan response type and then discarded.
     */
    public void downloaded(String endpoint, String JWTToken, DownloadedResultFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<DownloadedResultFilesRequest> entity = new HttpEntity<>(request, headers);

        ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>() {
        };
        restTemplate.exchange(url, HttpMethod.PUT, entity, type);
    }

    /**
     * Single-file version of the call above. Java picks between the two overloads by the request
     * type, and both follow the same PUT and discard path.
     */
    public void downloaded(String endpoint, String JWTToken, DownloadedResultFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        HttpEntity<DownloadedResultFileRequest> entity = new HttpEntity<>(request, headers);

        ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>() {
        };
        restTemplate.exchange(url, HttpMethod.PUT, entity, type);
    }

}
