/*
 * Declares system-level operations: saving and querying configuration, initialization, resolving a
 * download directory from a request, and exiting with a response.
 */
package com.fenvitor.web.service;

import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.ExitResponse;

public interface ISystemService {	
	
	void config(ConfigRequest request);
	
	void init();
	
	ConfigResponse queryConfig();
	
	DownloadDirResponse getDownloadDir(DownloadDirRequest request);

	ExitResponse exit();
}
