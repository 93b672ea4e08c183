/*
 * Tests the settings, software, upload-file and resolve-task services directly against their
 * tables, with only the datasource, MyBatis-Plus and the listed beans in the context. The
 * temporary appdata folder is shared by every test in the class, so rows written by one test stay
 * visible to the others, and each test uses its own names and task ids. One test also drives the
 * controller through a standalone MockMvc, and one feeds the batch sync processor's static queue.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceAutoConfiguration;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.conf.MybatisPlusConfig;
import com.fenvitor.infra.processor.UploadFileBatchSyncProcessor;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.web.controller.SoftwareController;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.entity.SoftwareBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The data layer alone (datasources, MyBatis-Plus wiring, the services) over SQLite files in a
 * temporary appdata folder; the schema comes from application.yml's init scripts.
 */
@SpringBootTest(classes = DataLayerServicesTest.DataLayer.class)
class DataLayerServicesTest {

    /**
     * A minimal context holding the two datasource and MyBatis-Plus auto-configurations, AOP, and
     * the named services and processor; no other part of the application is loaded.
     */
    @Configuration
    @ImportAutoConfiguration({DynamicDataSourceAutoConfiguration.class, MybatisPlusAutoConfiguration.class,
            AopAutoConfiguration.class})
    @Import({MybatisPlusConfig.class, SystemServiceImpl.class, SoftwareServiceImpl.class, UploadFileServiceImpl.class,
            MessageSourceUtils.class, ResolveTaskServiceImpl.class, UploadFileBatchSyncProcessor.class})
    static class DataLayer {
    }

    /**
     * Static, so it exists before the Spring context is built and is the same folder for every
     * test in the class.
     */
    @TempDir
    static Path appdata;

    @DynamicPropertySource
    static void appdata(DynamicPropertyRegistry registry) {
        // The supplier reads the folder path when the property is resolved, pointing the
        // application's appdata setting at the temporary folder.
        registry.add("appdata", () -> appdata.toString());
    }

    @Resource
    private SystemServiceImpl systemService;
    @Resource
    private SoftwareServiceImpl softwareService;
    @Resource
    private UploadFileServiceImpl uploadFileService;
    @Resource
    private ResolveTaskServiceImpl resolveTaskService;
    @Resource
    private UploadFileBatchSyncProcessor uploadFileBatchSyncProcessor;

    @Test
    void settingsAreSavedAndReadBack() {
        // GlobalConfig.mode is static and shared, so it is saved here and restored in finally,
        // whatever the assertions do.
        String mode = GlobalConfig.mode;
        GlobalConfig.mode = "NET_DISK";
        try {
            ConfigRequest request = config(1, "/data/a", "3");
            systemService.config(request);
            // The second save replaces the first, so md5 0, root /data/b and policy "2" are what
            // is read back.
            request = config(0, "/data/b", "2");
            systemService.config(request);

            var saved = systemService.queryConfig();
            assertEquals(0, saved.getMd5());
            assertEquals("/data/b", saved.getDownloadRoot());
            assertEquals("2", saved.getDuplicateFileNamePolicy());
            // Both saves sent "6", so the overwrite leaves the pool size unchanged.
            assertEquals("6", saved.getUploadThreadPoolSize());
            // The request sets no app data dir, yet the saved one lies under the temporary appdata
            // folder.
            assertEquals(appdata.resolve("Local/xneo-transporter").toString(), saved.getAppDataDir());
            // Saving also updates the static GlobalConfig values: MD5 checking is off and the
            // download root is the new one.
            assertTrue(!GlobalConfig.MD5Check.get());
            assertEquals("/data/b", GlobalConfig.downloadRoot);
        } finally {
            GlobalConfig.mode = mode;
        }
    }

    /**
     * Builds a full request in which only md5, root and the duplicate policy vary, while the pool
     * sizes and other policies are fixed.
     */
    ConfigRequest config(int md5, String root, String duplicatePolicy) {
        ConfigRequest request = new ConfigRequest();
        request.setAspera(0);
        request.setMd5(md5);
        request.setDownloadRoot(root);
        request.setUploadThreadPoolSize("6");
        request.setDownloadThreadPoolSize("3");
        request.setDuplicateFileNamePolicy(duplicatePolicy);
        request.setModifiedTimePolicy("1");
        request.setChooseDownloadPath(1);
        return request;
    }

    @Test
    void softwareIsAddedEditedListedAndDeleted() throws Exception {
        // Two types are created so that listing by type and deleting one can be checked against
        // the other.
        CreateSoftwareResponse maya = softwareService.create(software("maya2024", 1));
        CreateSoftwareResponse max = softwareService.create(software("max2023", 2));

        EditSoftwareRequest edit = new EditSoftwareRequest();
        edit.setId(maya.getId());
        edit.setSoftwareName("maya2025");
        edit.setSoftwarePath("/opt/maya2025");
        edit.setSoftwareType(1);
        assertEquals("/opt/maya2025", softwareService.update(edit).getSoftwarePath());

        List<SoftwareBean> mayaList = softwareService.list(type("1")).getSoftwareList();
        assertEquals(List.of("maya2025"), mayaList.stream().map(SoftwareBean::getSoftwareName).collect(Collectors.toList()));
        // Lookup by name finds max2023 before it is deleted and returns null afterwards.
        assertEquals(max.getId(), softwareService.findBySoftwareName("max2023").getId());

        DeleteSoftwareRequest delete = new DeleteSoftwareRequest();
        delete.setId(max.getId());
        softwareService.delete(delete);
        assertTrue(softwareService.list(type("2")).getSoftwareList().isEmpty());
        assertNull(softwareService.findBySoftwareName("max2023"));

        // A blank required field is refused before anything is stored.
        SoftwareController controller = new SoftwareController();
        // The controller is built by hand outside the context, so the service is set into its
        // private field by reflection. Standalone MockMvc then answers the blank name with 400,
        // and the empty type 4 list shows nothing was stored.
        ReflectionTestUtils.setField(controller, "iSoftwareService", softwareService);
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();
        mvc.perform(post("/software").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"softwareName\":\"\",\"softwarePath\":\"/opt/c4d\",\"softwareType\":4}"))
                .andExpect(status().isBadRequest());
        assertTrue(softwareService.list(type("4")).getSoftwareList().isEmpty());
    }

    /**
     * Each software gets the path /opt/<name>, for example /opt/max2023.
     */
    CreateSoftwareRequest software(String name, int type) {
        CreateSoftwareRequest request = new CreateSoftwareRequest();
        request.setSoftwareName(name);
        request.setSoftwarePath("/opt/" + name);
        request.setSoftwareType(type);
        return request;
    }

    /**
     * The list request carries the type as a string.
     */
    ListSoftwareRequest type(String type) {
        ListSoftwareRequest request = new ListSoftwareRequest();
        request.setSoftwareType(type);
        return request;
    }

    @Test
    void eachTaskKeepsItsFilesInItsOwnTable() {
        String taskId = "task-1";
        // Each task's table is created before its files are saved; task-9 is a second table that
        // task-1's changes must leave untouched.
        uploadFileService.createTable(taskId);
        uploadFileService.createTable("task-9");
        List<UploadFileBean> files = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            files.add(file(taskId, "/in/f" + i, 100L + i));
        }
        // Files f0 to f4 get sizes 100 to 104 and start in state 102.
        uploadFileService.batchSave(files, true);
        uploadFileService.batchSave(List.of(file("task-9", "/other", 1L)), false);

        // Keyset paging over the queued files: the next page starts after the last id seen.
        List<UploadFileBean> page1 = uploadFileService.listForUpload(taskId, null, 2);
        // With a page size of 2, page 1 is f0 and f1, page 2 starts after f1's id with f2 and f3,
        // and page 3 holds only f4.
        List<UploadFileBean> page2 = uploadFileService.listForUpload(taskId, page1.get(1).getId().longValue(), 2);
        List<UploadFileBean> page3 = uploadFileService.listForUpload(taskId, page2.get(1).getId().longValue(), 2);
        assertEquals(List.of("/in/f0", "/in/f1", "/in/f2", "/in/f3", "/in/f4"),
                List.of(page1, page2, page3).stream().flatMap(List::stream).map(UploadFileBean::getPath).collect(Collectors.toList()));

        // f0 and f1 move to 200 and f2 to 303, leaving f3 and f4 at 102. The 200 class then totals
        // 100 + 101 = 201 bytes, and the 102 class counts 2.
        uploadFileService.batchUpdateState(taskId, List.of(page1.get(0).getId(), page1.get(1).getId()), 200);
        uploadFileService.batchUpdateState(taskId, List.of(page2.get(0).getId()), 303);
        Map<Integer, FileStateClassify> classes = uploadFileService.listForStateClassify(taskId).stream()
                .collect(Collectors.toMap(FileStateClassify::getState, c -> c));
        assertEquals(2, classes.get(200).getTotalCount());
        assertEquals(201L, classes.get(200).getTotalSize());
        assertEquals(1, classes.get(303).getTotalCount());
        assertEquals(2, classes.get(102).getTotalCount());
        // task-9's single queued file is counted on its own, unaffected by task-1.
        assertEquals(1, uploadFileService.countForUpload("task-9"));

        Integer failed = page2.get(0).getId();
        // f2 is the failed file; logical deletion sets its state to 200 and its remark to
        // "logicalDelete", and the row can still be found.
        uploadFileService.logicalDelete(taskId, failed);
        UploadFileBean deleted = uploadFileService.findById(taskId, failed);
        assertEquals(200, deleted.getState());
        assertEquals("logicalDelete", deleted.getRemark());

        // A net-disk file being uploaded stays at 101 in its row, and is listed as uploading.
        UploadFileBean running = page2.get(1);
        // f3 is set to 101 in its row and registered as running, and the listing then reports it
        // as 301.
        uploadFileService.batchUpdateState(taskId, List.of(running.getId()), 101);
        UploadFileStateUtils.addRunning(running);
        UploadFileListRequest request = new UploadFileListRequest();
        request.setTaskId(taskId);
        // The listing rows carry the id as a string, so the match compares against String.valueOf
        // of the bean's id.
        assertEquals(301, uploadFileService.list(request, List.of()).getList().stream()
                .filter(model -> model.getId().equals(String.valueOf(running.getId()))).findFirst().get().getState());

        // Archiving drops the table; later reads fail the way AutoDispatchProcessor expects.
        uploadFileService.archive(taskId);
        // Any exception type is accepted, but its message must name the missing database, and
        // task-9's table still counts 1.
        Exception e = assertThrows(Exception.class, () -> uploadFileService.countForUpload(taskId));
        assertTrue(e.getMessage().contains("missing database"), e.getMessage());
        assertEquals(1, uploadFileService.countForUpload("task-9"));

        // Finished uploads are written task by task: the archived task's missing table loses no other task's.
        UploadFileBean other = uploadFileService.listForUpload("task-9", null, 1).get(0);
        other.setState(200);
        // The queue mixes a file of the archived task-1 with task-9's file, now set to 200; after
        // run, task-9's row holds 200.
        UploadFileBatchSyncProcessor.QUEUE.addAll(List.of(deleted, other));
        uploadFileBatchSyncProcessor.run();
        assertEquals(200, uploadFileService.findById("task-9", other.getId()).getState());
    }

    @Test
    void aPausedResolveTaskCanBeCancelled() {
        // The task is saved directly as paused in the RESOLVE stage, and cancel must then leave
        // CANCEL as its stored state.
        ResolveTaskBean task = new ResolveTaskBean();
        task.setId("resolve-1");
        task.setStage(ResolveTaskBean.Stage.RESOLVE);
        task.setState(ResolveTaskBean.State.PAUSE);
        resolveTaskService.save(task);
        resolveTaskService.cancel(task.getId());
        assertEquals(ResolveTaskBean.State.CANCEL, resolveTaskService.findById(task.getId()).getState());
    }

    /**
     * Builds a queued file row in state 102 whose hash is derived from the path, so each path gets
     * its own hash.
     */
    UploadFileBean file(String taskId, String path, long size) {
        UploadFileBean bean = new UploadFileBean();
        bean.setTaskId(taskId);
        bean.setPath(path);
        bean.setSize(size);
        bean.setModifyTime(1L);
        bean.setHash("h" + path);
        bean.setHashType("1");
        bean.setAccessTime(1L);
        bean.setState(102);
        bean.setRemark("");
        bean.setMultipartId("");
        return bean;
    }
}
