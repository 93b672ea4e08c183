/*
 * Maps a row of the resolve_task table through MyBatis-Plus annotations, with Lombok generating
 * the accessors. Besides the column fields, it answers which actions a task's stage and state
 * allow. It also decodes the plugins column, a JSON array of name/version objects, into maps or a
 * joined display string. The nested State and Stage classes hold the integer codes stored in the
 * state and stage columns.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
@Data
@TableName("resolve_task")
public class ResolveTaskBean {
    /**
     * Used only by plugins() to report text that fails to parse.
     */
    private static final Logger log = LoggerFactory.getLogger(ResolveTaskBean.class);
    
    // task identity
    @TableId(value = "id", type = IdType.INPUT)
    private String id; // primary key

    // order identity
    @TableField(value = "order_number")
    private String orderNumber;

    
    @TableField(value = "order_id")
    private Long orderId;

    
    @TableField(value = "job_id")
    private Long jobId;

    
    @TableField(value = "group_id")
    private Long groupId;

    
    @TableField(value = "farm_id")
    private Integer farmId;

    
    @TableField(value = "create_time")
    private Long createTime;

    
    @TableField(value = "resolve_start_time")
    private Long resolveStartTime;

    
    @TableField(value = "resolve_end_time")
    private Long resolveEndTime;

    
    @TableField(value = "priority")
    private Long priority;

    /** {@link Stage} */
    @TableField(value = "stage")
    private Integer stage;

    /** {@link State} */
    @TableField(value = "state")
    private Integer state;



    @TableField(value = "resolve_msg")
    private String resolveMsg;

    
    @TableField(value = "plugins")
    private String plugins; // [{name: 'pluginName1', version: 'pluginVersion1'}, ...]

    
    @TableField(value = "gpu")
    private Integer gpu;

    
    @TableField(value = "resource_id")
    private Integer resourceId;

    
    @TableField(value = "resource_name")
    private String resourceName;

    
    @TableField(value = "scene")
    private String scene;


    @TableField(value = "software_name")
    private String softwareName;

    
    @TableField(value = "software_id")
    private Integer softwareId;


    @TableField(value = "software_type")
    private Integer softwareType;


    @TableField(value = "task_id")
    private String taskId;


    @TableField(value = "task_name")
    private String taskName;


    @TableField(value = "resolve_file_path")
    private String resolveFilePath;


    /**
     * True only in the resolve stage for a cancelled or failed task. Both fields are unboxed
     * against int constants, so they must be non-null.
     */
    public boolean retryAble() {
        return stage == Stage.RESOLVE && (State.CANCEL == state || State.FAILURE == state);
    }

    /**
     * Checks state alone, so queued or running tasks qualify in either stage, unlike cancelAble.
     */
    public boolean pauseAble() {
        return State.QUEUE == state || State.RUNNING == state;
    }

    /**
     * A queued, running or paused task in the resolve stage can be cancelled.
     */
    public boolean cancelAble() {
        // Like retryAble, this unboxes stage and state, so both must be set.
        return stage == Stage.RESOLVE && (State.QUEUE == state || State.RUNNING == state || State.PAUSE == state);
    }

    /**
     * Any paused task can resume, whatever its stage.
     */
    public boolean resumeAble() {
        return State.PAUSE == state;
    }


    /**
     * Parses the plugins column on each call through the shared object mapper. On a JSON
     * processing error, it logs the error and returns an empty list instead of propagating the
     * exception.
     */
    public List<Map<String, Object>> plugins() {
        try {
            TypeReference<List<Map<String, Object>>> valueTypeRef = new TypeReference<List<Map<String, Object>>>() {};
            return StaticObjects.objectMapper.readValue(plugins, valueTypeRef);
        } catch (JsonProcessingException e) {
            log.error("transfer plugins error", e);
            return new ArrayList<>();
        }
    }

    public String formatPlugins() {
        List<Map<String, Object>> list = this.plugins();
        // Joins entries as name|version separated by "||", so
        // [{name:'a',version:'1'},{name:'b',version:'2'}] gives "a|1||b|2". A missing key prints
        // as "null", and an empty list gives "".
        return list.stream().map(p -> p.get("name") + "|" + p.get("version")).collect(Collectors.joining("||"));
    }

    /**
     * Codes stored in the state column and compared by the able-methods.
     */
    public static final class State {
        public static final int QUEUE        = 1;
        public static final int PAUSE        = 2;
        public static final int RUNNING      = 3;
        public static final int CANCEL       = 4;
        public static final int SUCCESS      = 5;
        public static final int FAILURE      = 6;
    }

    /**
     * Codes for the stage column; only RESOLVE is checked by the able-methods.
     */
    public static final class Stage {
        public static final int RESOLVE = 1;
        public static final int UPLOAD = 2;
    }
}
