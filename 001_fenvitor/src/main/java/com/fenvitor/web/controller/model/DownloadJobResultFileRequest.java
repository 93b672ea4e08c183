/*
 * Carries the parameters for downloading a job's result files, constrained by bean-validation
 * annotations, plus verify, which checks that the drive holding root exists and has free space.
 * Each failure in verify surfaces as a BusinessException carrying a specific result code and the
 * root string.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Data
@Schema(name = "大任务下载结果文件")
public class DownloadJobResultFileRequest {

    @Schema(description = "大任务id")
    @NotNull
    private Long id;
    @Schema(description = "子任务id")
    private Long subId;
    /**
     * 订单号
     */
    @NotBlank
    @Schema(description = "订单号")
    private String order;
    @Schema(description = "场景文件名称")
    @NotBlank
    private String name;
    @Schema(description = "任务组名称")
    @NotBlank
    private String taskGroupName;
    @Schema(description = "农场id")
    private Integer farmId;
    @Schema(description = "根目录")
    @NotBlank
    private String root;
    @Schema(description = "重名文件策略 1：覆盖 2：重命名 3：跳过")
    @Min(1)
    @Max(3)
    private Integer duplicateFileNamePolicy;
    @Schema(description = "修改时间策略 1：下载时间 2：出图时间")
    @Min(1)
    @Max(2)
    private Integer modifiedTimePolicy;
    @Schema(description = "是否自动推送0 手动 1 自动 2 优先帧自动")
    private Integer auto;
    @Schema(description = "是否优先帧")
    private Integer isKey;

    public void verify() {
        // 验证根目录
        final Path path = Paths.get(root);
        // Only the root component is checked, e.g. C:\ for C:\out; a relative root has none and is
        // refused as not found.
        final Path rootPath = path.getRoot();
        if (rootPath == null || !Files.exists(rootPath)) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL_ROOT_NOT_FOUND, root);
        }

        try {
            // 验证磁盘大小 1GB
            final FileStore store = Files.getFileStore(rootPath);
            final long usableSpace = store.getUsableSpace();
            // The threshold is 1024³ = 1,073,741,824 bytes, so 500 MiB usable is refused while 2
            // GiB passes.
            if (usableSpace < 1024L * 1024 * 1024) {
                throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL_DISK_SIZE_NOT_ENOUGH, root);
            }
        } catch (final BusinessException e) {
            throw e;
        } catch (final Exception e) {
            // Any other failure, such as an IOException from getFileStore, maps to the generic
            // download exception code.
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_EXCEPTION, root);
        }
    }
}
