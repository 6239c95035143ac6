/*
 * Checks that commons-logging, through SCUICommonsLoggerProvider, writes to the log4j logger of
 * the same name by way of the platform's YFCLogCategory. A capturing appender collects message
 * objects from that log4j logger, which is set to INFO. The appender is removed in a finally block
 * so it does not stay attached after the test.
 */
package com.obbenor.ui.web.platform.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.pelmevel.yfc.log.YFCLogCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class SCUICommonsLoggerProviderTest {

	@Test
	public void commonsLoggingWritesThroughThePlatformCategory() {
		Log log = LogFactory.getLog("test.commons");
		Logger target = Logger.getLogger("test.commons");
		final List<Object> messages = new ArrayList<Object>();
		target.setLevel(Level.INFO);
		target.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		try {
			// At INFO, debug is off on the commons side too, so the debug message never reaches
			// the appender.
			assertFalse(log.isDebugEnabled());
			log.debug("hidden");
			log.info("shown");
		} finally {
			target.removeAllAppenders();
		}
		assertEquals("[shown]", messages.toString());
		// The cast requires LogFactory to have returned this provider, and its logger is the same
		// YFCLogCategory instance the platform gives for that name.
		assertSame(YFCLogCategory.instance("test.commons"), ((SCUICommonsLoggerProvider) log).getLogger());
	}
}
