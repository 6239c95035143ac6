package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;

/**
 * A mashup class named by a mashup definition; a new instance runs each call.
 */
public interface ISCUIMashup {

	public Object execute(Object input, SCUIMashupMetaData mashupMetaData, SCUIContext uiContext);
}
