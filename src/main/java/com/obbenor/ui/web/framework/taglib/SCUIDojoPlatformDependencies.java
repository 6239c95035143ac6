/*
 * JSP tag that writes the client platform bootstrap into the page. It first writes an inline
 * script that loads ApplicationInfo, WidgetEvents and BundleUtils through scPlatformDepsRequire.
 * The callback of that script registers bundles, pushes server state into ApplicationInfo and
 * WidgetEvents, and then calls invokePlatformDepsReady. After that come script tags for the
 * permission resources, the data type file and, when one exists, the screen extension manager.
 * Each of these tags carries an scetag query value taken from the session or from a hash, so its
 * URL changes when that value changes. The tag body is always skipped.
 */
package com.obbenor.ui.web.framework.taglib;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensibility.SCUIExtensibilityWorkbenchHelper;
import com.obbenor.ui.web.framework.extensibility.SCUIExtensionContainer;
import com.obbenor.ui.web.framework.extensibility.SCUIExtensionHelper;
import com.obbenor.ui.web.framework.helpers.SCUIExtensionsPathHelper;
import com.obbenor.ui.web.framework.helpers.SCUIScreenIdentifiersHelper;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIDojoDataTypeUtil;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.framework.utils.SCUIWidgetEventUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.slf4j.Logger;

public class SCUIDojoPlatformDependencies extends TagSupport {

	private static final long serialVersionUID = 7827654420976555734L;

	/**
	 * Read once, when the class loads, from the qaautomationmode system property.
	 */
	private static boolean automationMode = SCUIUtils.isTrue(System.getProperty("qaautomationmode"));

	private String localeCode;

	
	public int doStartTag() throws JspException {
		final Logger logger = SCUILoggerHelper.getLogger(SCUIPlatformDependenciesTag.class);
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		final HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
		final SCUIContext uiContext = SCUIContextHelper.getUIContext(request,response);
		try {
			final JspWriter out = pageContext.getOut();
			out.println("");

			final String contextPath = request.getContextPath();
			// scriptPre opens a script tag whose src starts with the context path. scriptPost
			// closes the tag completely. scriptClose ends only the opening tag, so it needs a
			// separate </script> after it.
			final String scriptPre = "<script type=\"text/javascript\" src=\"" + contextPath;
			final String scriptPost = "\"></script>";
			final String scriptClose = "\" >";

			out.println("\n<script>");

			String csrfValMode = (String) request.getSession().getAttribute("SCUI_CSRF_VALIDATOR_MODE");
			// A missing session attribute counts as NONE, which also keeps the CSRF token out of
			// the page.
			csrfValMode = csrfValMode == null ? "NONE" : csrfValMode;

			out.println("\t scPlatformDepsRequire([\"scbase/loader!sc/plat/dojo/info/ApplicationInfo\",\"scbase/loader!sc/plat/dojo/events/WidgetEvents\", \"scbase/loader!sc/plat/dojo/utils/BundleUtils\"],");

			out.println("\t function(scApplicationInfo,scWidgetEvents, scBundleUtils){");
			
			//Register global framework bundles
			out.println("\t scBundleUtils.registerGlobalBundles('sc.plat.dojo.bundle', 'bundles');");
			
			//Add CSRF validation mode
			out.println("\t scApplicationInfo.setCSRFValidationMode('" + csrfValMode + "');");
			
			//Add dev mode indicator
			out.println("\t scApplicationInfo.setDevMode(" + SCUIUtils.isDevMode() + ");");

			// Extensibility workbench mode flag
			out.println("\t scApplicationInfo.setExtensibilityMode(" + SCUIExtensibilityWorkbenchHelper.isExtensibilityWorkbenchMode() + ");");

			// Path based extension flag, current path identifier and screen identifier mappings for the current request
			out.println("\t scApplicationInfo.setIsPathBasedExtnEnabled(" + SCUIExtensionsPathHelper.isPathBasedExtnEnabled(uiContext) +
					");");

			String pathIdentifier = SCUIExtensionsPathHelper.getExtnPathIdentifier(uiContext);
			// setPathIdentifier
			pathIdentifier = (pathIdentifier == null) ? "" : pathIdentifier;
			out.println("\t scApplicationInfo.setCurrentPathIdentifier(\"" + pathIdentifier + "\");");

			// Register all the UI to Identifier Mappings and Identifiers
			out.println("\t scApplicationInfo.registerIdentifiersAndMappingsForAllScreens(" +
					SCUIScreenIdentifiersHelper.getScreenIdentifiersData(uiContext, pathIdentifier) + ");");


			// The CSRF token is written only when CSRF validation is enabled
			if (!"NONE".equals(csrfValMode)) {
				// Written only when the mode is not NONE. If the token attribute is absent, string
				// concatenation writes the text null inside the quotes.
				out.println("\t scApplicationInfo.setCSRFToken('" + request.getSession().getAttribute("SCUI_CSRF_SECURITY_TOKEN") + "');");
			}

			out.println("\t scWidgetEvents.setEventData(" + SCUIWidgetEventUtil.getEventData(uiContext) + ");");
            // Called last inside the callback, after all ApplicationInfo and WidgetEvents values
            // are set.
            out.println("\t invokePlatformDepsReady();");
            out.println("\t });");
            out.println();

			out.println("</script>");

			// The scetag value is the session creation time in milliseconds, so the URL stays the
			// same within a session and differs between sessions.
			out.println(scriptPre + "/dojo/permission/resource.js?"
					+ "scetag" + "=" + request.getSession().getCreationTime()
					+ scriptPost);
            
			// This tag ends with scriptClose, so it remains open until the </script> written a few
			// lines below.
			out.println(scriptPre
					+ SCUIUtils.addAdditionalParams(SCUIUtils.makeCacheableAndLocalizabel(
							"/permission/userInfo.js", false, "never", uiContext), request, false)
							+ scriptClose);
			out.println();
			out.println("</script>");

			// Adding path for dojoDataType file
			final String dojoDataTypeHash = SCUIDojoDataTypeUtil.getInstance().getDataTypeHash();
			// The scetag value is the hash from SCUIDojoDataTypeUtil, so the URL changes whenever
			// that hash changes.
			out.println(scriptPre + "/dojoDataType/DataType.js?"+ "scetag" + "=" + dojoDataTypeHash + scriptPost);

			final SCUIExtensionContainer extensionContainer =
				SCUIExtensionHelper.getInstance().getExtensionContainer(uiContext);
			// The extension manager script is written only when a container exists for this
			// context, and its URL carries the container's hash.
			if (extensionContainer != null) {
				out.println(scriptPre + "/dojoScreenExtns/SCScreenExtnManager.js?"+ "scetag" + "=" + extensionContainer.getHash() + scriptPost);
			}

		} catch (IOException exp) {
			if(logger.isErrorEnabled()){
				logger.error("SCUIDojoPlatformDependencies: Exception occured while writing to stream");
				logger.error("SCUIDojoPlatformDependencies: Throwing Exception");
			}
			// Any write failure is logged when error logging is on and then rethrown as a
			// JspException wrapping the cause.
			throw new JspException("Exception occured while writing to stream ",exp);
		}

		// The tag writes all its output itself, so any body content is ignored.
		return SKIP_BODY;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

}
