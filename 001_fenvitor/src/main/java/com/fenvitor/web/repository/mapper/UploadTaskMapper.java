package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.UploadTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 上传任务 Mapper 接口
 * </p>
 *
 */
@Mapper
@Repository
public interface UploadTaskMapper extends DefaultBaseMapper<UploadTaskBean> {}
