/*
 * Detail reply that is a ResolveTaskBean with no added fields; callSuper = true makes equals and
 * hashCode compare the inherited fields.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.web.repository.entity.ResolveTaskBean;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Schema(name = "解析详情返回实体")
public class DetailResolveTaskResponse extends ResolveTaskBean {
}
