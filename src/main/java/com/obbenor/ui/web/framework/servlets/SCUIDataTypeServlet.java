/*
 * Serves a JavaScript call that passes every known data type to
 * sc.plat.DataTypeManager.loadDataTypes on the client. processRequest gets the data type map from
 * the helper and checks whether request validation is suppressed. It then writes the script that
 * getJSONString builds. The script is built only once and kept in a static field. When validations
 * are included, "_default_" and "_global_" entries are added first, made from the validator's
 * JavascriptClient whitelist regex patterns.
 */
package com.obbenor.ui.web.framework.servlets;

import com.obbenor.security.dv.ISCValidationRule;
import com.obbenor.security.dv.SCEncoder;
import com.obbenor.security.dv.SCRegexValidationRule;
import com.obbenor.security.dv.SCValidator;
import com.obbenor.security.dv.web.SCUIWebValidationUtils;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIDataType;
import com.obbenor.ui.web.framework.helpers.SCUIDataTypeHelper;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/*
 * Create the datatype JS object that contains all of the datatype name/value pairs.
 */
public class SCUIDataTypeServlet extends SCUIBaseServlet {

	private static final long serialVersionUID = 4831729551987817850L;
	/**
	 * Holds the built script for all instances; once set, it is returned for every later call
	 * whatever map, context or validation flag is passed, since nothing here resets it.
	 */
	private static String jsonStr;
	
	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) {

		Logger logger = SCUILoggerHelper.getLogger(SCUIDataTypeServlet.class);
		SCUIContext uiContext = SCUIContextHelper.getUIContext(request, response);
		Map dataTypeMap = SCUIDataTypeHelper.getDataTypes(uiContext);
		// When there are no data types, nothing is written and no content type is set.
		if (SCUIUtils.isVoid(dataTypeMap) || dataTypeMap.size() == 0)
		    return;

		response.setContentType("text/javascript");
		try {
			// Validation regexes are sent to the client only when request validation is not
			// suppressed for the servlet context.
			boolean includeValidations = !SCUIWebValidationUtils.suppressRequestValidation(request
					.getSession().getServletContext());
			PrintWriter out = response
					.getWriter();
			out.write(getJSONString(dataTypeMap, includeValidations, uiContext));
		} catch (IOException e) {
			if (logger.isErrorEnabled()){
				logger.error("SCUIDataTypeServlet: Exception while processing request");
				logger.error("SCUIDataTypeServlet: ThrowingException");				}
			throw new SCUIException("Exception while processing request", e);
		}

	}

	/**
	 * synchronized keeps two first requests from building the shared script at the same time.
	 */
	private synchronized String getJSONString(Map dataTypeMap,
			boolean includeValidations, SCUIContext uiContext) {

		if (jsonStr == null) {
			StringBuffer javaScriptBuffer = new StringBuffer(
					"sc.plat.DataTypeManager.loadDataTypes({");
			if (includeValidations) {
				includeDefaultDataType(javaScriptBuffer, uiContext);
				includeGlobalDataType(javaScriptBuffer, uiContext);
			}
			Set keySet = dataTypeMap.keySet();
			Iterator i = keySet.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				// Keys are wrapped in single quotes without escaping.
				javaScriptBuffer.append("'" + key + "':");
				javaScriptBuffer.append(getJavaScript(dataTypeMap.get(key), dataTypeMap,
						includeValidations));
				javaScriptBuffer.append(",");
			}
			// Every entry ends with a comma, and the map is known to be non-empty, so the last
			// comma is dropped. For example, "{'A':'x','B':'y',});" becomes "{'A':'x','B':'y'});".
			javaScriptBuffer
					.deleteCharAt(javaScriptBuffer.lastIndexOf(","));
			javaScriptBuffer.append("});");

			jsonStr = javaScriptBuffer.toString();

			// In dev mode the cached string is reformatted once by formatJSONString.
			if (SCUIUtils.isDevMode())
			{
				jsonStr = SCUIUtils.formatJSONString(jsonStr);
			}
		}
		return jsonStr;
	}

	private void includeGlobalDataType(StringBuffer buff, SCUIContext uiContext) {
		SCValidator validator = SCValidator.getInstanceFor(SCUIWebValidationUtils
				.getApplicationID(uiContext.getServletContext()));
		includeRules(buff, uiContext, "_global_", validator.getGlobalRules("JavascriptClient"));
	}

	private void includeDefaultDataType(StringBuffer buff, SCUIContext uiContext) {
		SCValidator validator = SCValidator.getInstanceFor(SCUIWebValidationUtils
				.getApplicationID(uiContext.getServletContext()));
		includeRules(buff, uiContext, "_default_", validator.getDefaultRules("JavascriptClient"));
	}

	private void includeRules(StringBuffer buff,
			SCUIContext uiContext, String dataTypeName, ArrayList<ISCValidationRule> rules) {
		// An empty or missing rule list adds no entry at all, not even an empty one.
		if (rules == null || rules.size() == 0) {
			return;
		}
		// The pseudo type is sent as an NVARCHAR entry whose name matches its key.
		buff.append("'"+dataTypeName+"': { 'name': '"+dataTypeName+"', 'type': 'NVARCHAR'");

		boolean found = false;
		// Only whitelist patterns of regex rules are collected; other rule types and rules without
		// patterns are skipped. Two patterns p1 and p2 give ", regex:['p1', 'p2']".
		for (ISCValidationRule rule : rules) {
			if (!(rule instanceof SCRegexValidationRule)) {
				continue;
			}
			SCRegexValidationRule regExRule = (SCRegexValidationRule) rule;
			List<Pattern> patterns = regExRule.getWhiteListPatterns();
			if (patterns == null || patterns.size() == 0) {
				continue;
			}
			for (Pattern p : patterns) {
				if (!found) {
					buff.append(", regex:[");
				} else {
					buff.append(", ");
				}
				found = true;
				// Each pattern is JavaScript-encoded so that quotes or backslashes in it stay
				// inside the string literal.
				buff.append("'"+SCEncoder.getEncoder().encodeForJavaScript(p.pattern())+"'");
			}
		}
		if (found)
			buff.append("]");
		
		// The trailing comma lets data type entries follow directly.
		buff.append("},");
	}

	private String getJavaScript(Object value, Map dataTypeMap,
			boolean includeValidations) {
		// A String value becomes a quoted literal; any other value is assumed to be an
		// ISCUIDataType and renders its own object.
		if (value instanceof String) {
			return "'" + value + "'";
		}

		ISCUIDataType dataType = (ISCUIDataType) value;
		return dataType.getJavaScriptObject(includeValidations);

	}

	@Override
	protected long getLastModified(HttpServletRequest request) {
		// Last-modified comes from the helper's record for "datatype.js" in this session.
		return SCUIUtils.getLastModifiedTime("datatype.js", request.getSession());
	}

}
