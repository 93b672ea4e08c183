/*
 * Exposes the system endpoints that set and read the global configuration, look up the output
 * image directory, and shut the service down. Each handler delegates to the system service. Only
 * the config write adds a step of its own, logging the request first.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.ExitResponse;
import com.fenvitor.web.service.ISystemService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// 系统
@Tag(name = "系统")
@RestController
@RequestMapping("system")
public class SystemController {
    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    @Resource
    private ISystemService iSystemService;

    // 全局参数配置
    @Operation(summary = "全局参数配置")
    @PostMapping
    public void config(@RequestBody @Valid ConfigRequest request) {
        // Logs the request through its toString before the service applies it, so a record exists
        // even if applying it fails.
        log.info("global config: {}", request);
        iSystemService.config(request);
    }
    // 全局参数配置
    @Operation(summary = "全局参数配置")
    @GetMapping
    public ConfigResponse queryConfig() {
        // Shares its path with the config write and differs only by HTTP method: GET reads the
        // config, POST writes it.
        return iSystemService.queryConfig();
    }
    // 获取出图目录
    @Operation(summary = "获取出图目录")
    @GetMapping("dir")
    public DownloadDirResponse getDownloadDir(@Valid DownloadDirRequest request) {
        // The request is bound from query parameters and validated before the lookup.
        return iSystemService.getDownloadDir(request);
    }
    // 服务退出
    @Operation(summary = "服务退出")
    @GetMapping("exit")
    public ExitResponse exit() {
        // Exposed as a GET, so a plain request to system/exit reaches the service's exit and
        // returns its reply.
        return iSystemService.exit();
    }
}
