/*
 * Shared base for these entity mappers: MyBatis-Plus CRUD plus a batch insert whose list binds as
 * list.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SuppressWarnings("all")
public interface DefaultBaseMapper<T> extends BaseMapper<T> {
    // 自定义通用方法
    int insertBatchSomeColumn(@Param("list") List<T> entityList);
}
