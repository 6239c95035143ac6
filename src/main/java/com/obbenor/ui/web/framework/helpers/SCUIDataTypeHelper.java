package com.obbenor.ui.web.framework.helpers;

import com.obbenor.security.dv.SCRegexValidationRule;
import com.obbenor.security.dv.SCValidator;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.util.YFCDataTypeRepository;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The data types of the platform's data type repository, and their validation rules.
 */
public class SCUIDataTypeHelper {

	public static Map getDataTypes(SCUIContext uiContext) {
		return YFCDataTypeRepository.getInstance().getDataTypes();
	}

	/**
	 * Registers one rule of type "DataType" per data type, named after it: no longer than its
	 * size and, for numbers, only digits, sign and separators.
	 */
	public static void loadDataTypeValidationRules(ServletContext servletContext) {
		SCValidator validator = SCValidator.getInstanceFor(SCUIUtils.getApplicationId(servletContext));
		for (YFCDataTypeRepository.DataType dataType : YFCDataTypeRepository.getInstance().getDataTypes().values()) {
			SCRegexValidationRule rule = new SCRegexValidationRule();
			rule.setName(dataType.getName());
			rule.setAllowNull(true);
			if (dataType.getLength() > 0) {
				rule.setMaximumLength(dataType.getLength());
			}
			if ("NUMBER".equals(dataType.getType()) || "DECIMAL".equals(dataType.getType())) {
				rule.addWhitelistPattern("^[-+]?[0-9., ]*$");
			}
			validator.addRule(rule, "DataType");
		}
	}
}
