/*
 * Creates, edits, deletes and lists software rows on the main data source through SoftwareMapper.
 * Spring's BeanUtils copies same-named properties between request, entity and response. Create and
 * update both answer with a stored row passed through response, so callers get a non-null object
 * either way.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.repository.entity.SoftwareBean;
import com.fenvitor.web.repository.mapper.SoftwareMapper;
import com.fenvitor.web.service.ISoftwareService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 软件安装目录 服务实现类
 * </p>
 */
@Service
@DS("main")
public class SoftwareServiceImpl extends ServiceImpl<SoftwareMapper, SoftwareBean> implements ISoftwareService {
    private static final Logger log = LoggerFactory.getLogger(SoftwareServiceImpl.class);

    @Resource
    private SoftwareMapper softwareMapper;

    @Override
    public CreateSoftwareResponse create(CreateSoftwareRequest request) {
        SoftwareBean bean = new SoftwareBean();
        // The copy runs before the id is set, so any id the request carries is replaced with a
        // fresh UUID.
        BeanUtils.copyProperties(request, bean);
        bean.setId(UUIDGenerator.create());
        softwareMapper.insert(bean);
        log.info("software created {}", bean);
        return response(bean);
    }

    @Override
    public CreateSoftwareResponse update(EditSoftwareRequest request) {
        SoftwareBean bean = new SoftwareBean();
        // copyProperties also copies nulls, and MyBatis-Plus's default field strategy leaves null
        // fields out of updateById, so properties the request leaves null keep their stored
        // values.
        BeanUtils.copyProperties(request, bean);
        softwareMapper.updateById(bean);
        // Reading the row back by id makes the response carry every stored column, not just the
        // ones the request sent.
        return response(softwareMapper.selectById(request.getId()));
    }

    @Override
    public void delete(DeleteSoftwareRequest request) {
        softwareMapper.deleteById(request.getId());
    }

    @Override
    public ListSoftwareResponse list(ListSoftwareRequest request) {
        QueryWrapper<SoftwareBean> queryWrapper = new QueryWrapper<>();
        // A null software type matches no rows, because SQL equality never holds for NULL.
        queryWrapper.eq("software_type", request.getSoftwareType()).orderByAsc("software_name");
        ListSoftwareResponse response = new ListSoftwareResponse();
        response.setSoftwareList(softwareMapper.selectList(queryWrapper));
        return response;
    }

    @Override
    public SoftwareBean findBySoftwareName(String defaultSoftware) {
        QueryWrapper<SoftwareBean> queryWrapper = new QueryWrapper<>();
        // limit 1 is appended to the SQL as raw text, so when several rows share a name one of
        // them comes back instead of selectOne failing on multiple results.
        queryWrapper.eq("software_name", defaultSoftware).last("limit 1");
        return softwareMapper.selectOne(queryWrapper);
    }

    /**
     * An unknown id gives an empty response rather than null.
     */
    CreateSoftwareResponse response(SoftwareBean bean) {
        CreateSoftwareResponse response = new CreateSoftwareResponse();
        if (bean != null) {
            BeanUtils.copyProperties(bean, response);
        }
        return response;
    }
}
