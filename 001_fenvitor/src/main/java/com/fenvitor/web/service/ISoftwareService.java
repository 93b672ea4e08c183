/*
 * Declares software record management: create, edit, delete and listing through request and
 * response models, plus a lookup of SoftwareBean by name.
 */
package com.fenvitor.web.service;

import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.repository.entity.SoftwareBean;

public interface ISoftwareService {

	CreateSoftwareResponse create(CreateSoftwareRequest request);

	/**
	 * update returns the same CreateSoftwareResponse type as create.
	 */
	CreateSoftwareResponse update(EditSoftwareRequest request);
	
	void delete(DeleteSoftwareRequest request);

	ListSoftwareResponse list(ListSoftwareRequest request);

	SoftwareBean findBySoftwareName(String defaultSoftware);
}
