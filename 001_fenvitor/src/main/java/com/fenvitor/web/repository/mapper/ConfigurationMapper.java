package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.ConfigurationBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 配置表 Mapper 接口
 * </p>
 *
 */
@Mapper
@Repository
public interface ConfigurationMapper extends DefaultBaseMapper<ConfigurationBean> {

	

}
