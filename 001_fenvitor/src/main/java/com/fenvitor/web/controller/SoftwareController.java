/*
 * Provides create, edit, delete and list endpoints under software for records of software install
 * directories. Each handler passes its validated request straight to the software service and
 * returns whatever the service gives back. Create and edit both answer with the same response
 * type, and the edit goes through the service's update method.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.service.ISoftwareService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 软件
@Tag(name = "软件")
@RestController
@RequestMapping("software")
@CrossOrigin(origins = "*")
public class SoftwareController {
    private static final Logger log = LoggerFactory.getLogger(SoftwareController.class);

    @Resource
    private ISoftwareService iSoftwareService;

    // 新增软件安装目录
    @Operation(summary = "新增软件安装目录")
    @PostMapping("")
    public CreateSoftwareResponse create(@RequestBody @Valid CreateSoftwareRequest request) {
        return iSoftwareService.create(request);
    }
    // 修改软件安装目录
    @Operation(summary = "修改软件安装目录")
    @PutMapping("edit")
    public CreateSoftwareResponse edit(@RequestBody @Valid EditSoftwareRequest request) {
        // Mapped to PUT software/edit rather than the base path, and routed to update rather than
        // to a method named edit.
        return iSoftwareService.update(request);
    }
    // 删除软件安装目录
    @Operation(summary = "删除软件安装目录")
    @DeleteMapping("")
    public void delete(@RequestBody @Valid DeleteSoftwareRequest request) {
        // The DELETE carries its selection in a JSON body, so clients must send one; nothing is
        // returned, so success is a 200 with an empty body.
        iSoftwareService.delete(request);
    }
    // 软件安装目录列表
    @Operation(summary = "软件安装目录列表")
    @GetMapping("")
    public ListSoftwareResponse list(@Valid ListSoftwareRequest request) {
        // Filter fields come from query parameters and pass validation before the service runs.
        return iSoftwareService.list(request);
    }
}
