/*
 * MyBatis mapper for ResolveTaskBean, exposing only the inherited CRUD and batch insert methods.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.ResolveTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ResolveTaskMapper extends DefaultBaseMapper<ResolveTaskBean> {
}
