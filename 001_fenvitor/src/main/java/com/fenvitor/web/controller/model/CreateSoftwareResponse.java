package com.fenvitor.web.controller.model;

import com.fenvitor.web.repository.entity.SoftwareBean;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The saved software row, returned by both create and edit.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Schema(name = "软件返回实体")
public class CreateSoftwareResponse extends SoftwareBean {
}
