package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.SoftwareBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 软件信息 Mapper 接口
 * </p>
 *
 */
@Mapper
@Repository
public interface SoftwareMapper extends DefaultBaseMapper<SoftwareBean> {
	
	

}
