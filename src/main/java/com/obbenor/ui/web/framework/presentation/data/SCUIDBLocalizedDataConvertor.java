/*
 * Supplies a field's display value by passing the raw value, not the key, to the localization
 * helper's database-string lookup for the given context, so the key argument plays no part in the
 * result.
 */
package com.obbenor.ui.web.framework.presentation.data;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUILocalizationHelper;

/***********************************************************
 * Converts a value to its localized database string for display
 * 
 *************************************************************
 */

public class SCUIDBLocalizedDataConvertor implements
		ISCUIPresentationDataConvertor {

	public String getDisplayValue(String key, String value, SCUIContext ctx) {
		return SCUILocalizationHelper.getDBString(ctx, value);
	}
}
