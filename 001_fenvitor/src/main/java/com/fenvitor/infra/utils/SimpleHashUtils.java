/*
 * Computes a cheap file fingerprint by MD5-hashing a string built from path, size and modification
 * time instead of the file's bytes.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.web.repository.entity.UploadFileBean;

public class SimpleHashUtils {

	private static final String SIMPLE_HASH_FORMAT = "path(%s)||size(%d)||lastModifyTime(%d)";
	
	private SimpleHashUtils() {
		
	}
	
	public static void calc(UploadFileBean uploadFileBean) {
		String content = String.format(SIMPLE_HASH_FORMAT,
				uploadFileBean.getPath(),
				uploadFileBean.getSize(),
				uploadFileBean.getModifyTime());
		String hash = MD5Utils.calc(content);
		
		// A null MD5 result marks the bean as failed and leaves its hash unset; the hash type is
		// set to "1" in both cases.
		if(hash == null) {
			uploadFileBean.setState(UploadFileState.FAILURE_CALC_HASH);
		}else {
			uploadFileBean.setHash(hash);
		}
		uploadFileBean.setHashType("1");
	}
}
