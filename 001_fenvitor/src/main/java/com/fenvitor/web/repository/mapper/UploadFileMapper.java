/*
 * Data access for upload file rows: a per-task summary of size and count grouped by state, plus
 * DDL that drops, creates and indexes an upload file table under a caller-supplied name. The DDL
 * calls need the order drop, create, then the indexes, because each index targets the table by
 * that same name.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 上传文件状态 Mapper 接口
 * </p>
 *
 */
@Mapper
@Repository
public interface UploadFileMapper extends DefaultBaseMapper<UploadFileBean> {
	
	// 根据任务id group by file.state
	@Select("select state, sum(size) as totalSize, count(1) as totalCount from upload_file where task_id = #{taskId} group by state")
	List<FileStateClassify> listForStateClassify(final String taskId);
	
	/**
	 * ${} pastes the name into the SQL text instead of binding it, since JDBC cannot bind table
	 * names.
	 */
	@Update("DROP TABLE if EXISTS `${tableName}`")
	void dropTable(@Param("tableName") String tableName);
	
	/**
	 * There is no IF NOT EXISTS, so this fails if the table already exists; call dropTable first.
	 */
	@Update("CREATE TABLE `${tableName}` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `task_id` TEXT NOT NULL, `path` TEXT NOT NULL, `size` integer NOT NULL, `modify_time` integer NOT NULL, `hash` TEXT NOT NULL, `hash_type` TEXT NOT NULL, `access_time` integer NOT NULL, `state` integer NOT NULL, `remark` TEXT NOT NULL, `multipart_id` TEXT NOT NULL )")
	void createTable(@Param("tableName") String tableName);
	
	/**
	 * The uuid suffix keeps index names distinct, because SQLite index names share one namespace
	 * per database.
	 */
	@Update("CREATE INDEX `index_hash_${uuid}` ON `${tableName}` ( `hash` ASC )")
	void createIndex1(@Param("tableName") String tableName, final String uuid);
	
	/**
	 * Indexes task_id then state, the same columns listForStateClassify filters and groups by.
	 */
	@Update("CREATE INDEX `index_tid_state_${uuid}` ON `${tableName}` ( `task_id` ASC, `state` ASC )")
	void createIndex2(@Param("tableName") String tableName, final String uuid);
}
