package com.obbenor.ui.web.framework.utils;

import com.pelmevel.yfc.util.YFCDataTypeRepository;

import java.util.Map;

/**
 * The data types as the dojo client loads them; their hash tags the client's copy.
 */
public class SCUIDojoDataTypeUtil {

	private static final SCUIDojoDataTypeUtil instance = new SCUIDojoDataTypeUtil();

	private String dataTypeHash;

	public static SCUIDojoDataTypeUtil getInstance() {
		return instance;
	}

	public synchronized String getDataTypeHash() {
		if (dataTypeHash == null) {
			StringBuffer all = new StringBuffer();
			for (Map.Entry<String, YFCDataTypeRepository.DataType> entry : YFCDataTypeRepository.getInstance().getDataTypes().entrySet()) {
				all.append(entry.getKey()).append('=').append(entry.getValue().getJavaScriptObject(true)).append(';');
			}
			dataTypeHash = Integer.toHexString(all.toString().hashCode());
		}
		return dataTypeHash;
	}
}
