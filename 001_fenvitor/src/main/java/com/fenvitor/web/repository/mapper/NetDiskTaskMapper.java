/*
 * MyBatis mapper for NetDiskTaskBean, exposing only the inherited CRUD and batch insert methods.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.NetDiskTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface NetDiskTaskMapper extends DefaultBaseMapper<NetDiskTaskBean> {
}
