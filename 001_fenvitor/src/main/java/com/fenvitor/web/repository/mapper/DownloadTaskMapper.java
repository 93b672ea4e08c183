/*
 * MyBatis mapper for DownloadTaskBean, exposing only the inherited CRUD and batch insert methods.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.DownloadTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface DownloadTaskMapper extends DefaultBaseMapper<DownloadTaskBean> {
}
