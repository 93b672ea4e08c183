/*
 * Maps a row of the software table through MyBatis-Plus annotations, with Lombok generating
 * accessors, equals, hashCode and toString. IdType.INPUT means the application sets id itself
 * before insert.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@TableName("software")
@Data
public class SoftwareBean {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;


    @TableField(value = "software_name")
    private String softwareName;


    @TableField(value = "software_path")
    private String softwarePath;


    @TableField(value = "software_type")
    private Integer softwareType;
}
