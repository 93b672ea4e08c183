package com.fenvitor.transport.model;

/**
 * 请求方式
 */
public enum HttpMethod {

    /**
     * 删除
     */
    DELETE,
    /**
     * query
     */
    GET,
    /**
     * headers only
     */
    HEAD,
    /**
     * commit
     */
    POST,
    /**
     * update
     */
    PUT,
    /**
     * OPTIONS
     */
    OPTIONS

}
