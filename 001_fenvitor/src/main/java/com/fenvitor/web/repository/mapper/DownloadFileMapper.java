package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 下载文件状态 Mapper 接口
 * </p>
 *
 */
@Mapper
@Repository
public interface DownloadFileMapper extends DefaultBaseMapper<DownloadFileBean> {
	
	// 根据任务id group by file.state
	@Select("select state, sum(size) as totalSize, count(1) as totalCount from download_file where task_id = #{taskId} group by state")
	List<FileStateClassify> listForStateClassify(final String taskId);
}
