/*
 * A JSP tag that writes into the page the stylesheet links and script includes that the client
 * platform needs, followed by an inline script block that configures the client application and
 * user preferences. All output comes from doStartTag, in a fixed order that is also the order the
 * browser loads it. Single resources go through SCUIUtils helpers, and library bundles are
 * expanded by getJSBTargetFiles. The locale script comes from the user's locale, falling back to
 * the default system locale. User and locale settings are built by getUserPrefs, which uses
 * setProperty, setGenericProperty and escapeJs to emit escaped JavaScript statements.
 */
package com.obbenor.ui.web.framework.taglib;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUISecurityContext;
import com.obbenor.ui.web.framework.context.SCUIUserPreferences;
import com.obbenor.ui.web.framework.extensions.ISCUILocale;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.slf4j.Logger;

public class SCUIPlatformDependenciesTag extends TagSupport {

	private static final long serialVersionUID = 7827654420976555734L;
	/**
	 * Read once when the class is initialized and shared by every tag instance, so later changes
	 * to the system property do not change this value.
	 */
	private static boolean automationMode = SCUIUtils.isTrue(System.getProperty("qaautomationmode"));

	/**
	 * Writes the whole output and returns SKIP_BODY, so any tag body is never evaluated; an
	 * IOException from the writer is rethrown as a JspException with the original as its cause.
	 */
	public int doStartTag() throws JspException {
		Logger logger = SCUILoggerHelper.getLogger(SCUIPlatformDependenciesTag.class);
		HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
		SCUIContext uiContext = SCUIContextHelper.getUIContext(request, response);
		try {
			JspWriter out = this.pageContext.getOut();
			out.println("");
			String ctxPath = request.getContextPath();
			// This prefix already carries the context path, so the paths returned by
			// makeCacheableAndLocalizabel are appended directly after it; getJSBTargetFiles builds
			// its own prefix and adds the context path per file.
			String startLine = "<script type=\"text/javascript\" src=\"" + ctxPath;
			String endLine = "\"></script>";
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ctxPath +
					SCUIUtils.makeCacheableAndLocalizabel("/ext/resources/css/ext-all.css", false, "ALWAYS", uiContext) + "\"></link>");
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ctxPath + 
					SCUIUtils.makeCacheableAndLocalizabel("/platform/css/platform.css", true, "ALWAYS", uiContext) + "\"></link>");
			
			out.println(startLine + SCUIUtils.makeCacheableAndLocalizabel("/ext/adapter/ext/ext-base.js", false, "ALWAYS", uiContext) + endLine);
			out.println(startLine + SCUIUtils.makeCacheableAndLocalizabel("/extfixes/ext-base-fixes.js", false, "ALWAYS", uiContext) + endLine);
			// With no preferences or no locale, userLocale stays null, so no locale lookup or
			// fallback happens and localizedJs stays null.
			ISCUILocale userLocale = uiContext.getUserPreferences() == null ? null : uiContext.getUserPreferences().getLocale();
			String localizedJs = userLocale == null ? null : SCUIUtils.getLocalizedFile("/ext/source/locale/ext-lang-", ".js", userLocale.getJLocale() ,uiContext);			
			localizedJs = SCUIUtils.addAdditionalParams(localizedJs, request);
			// Falls back to the default system locale only when the user's locale gave no file. If
			// both give null, or there is no user locale, no locale script is written.
			if(localizedJs == null && userLocale != null) {
				//try default system locale
				localizedJs = SCUIUtils.getLocalizedFile("/ext/source/locale/ext-lang-", ".js", userLocale.getDefaultSystemLocale() ,uiContext);			
				localizedJs = SCUIUtils.addAdditionalParams(localizedJs, request);
			}
			
			// In non-dev mode a single ext-all.js is included, and the locale script is skipped
			// when its name contains ext-lang-en.js. In dev mode the extAll bundle is expanded
			// file by file, and any locale script found is written.
			if(!SCUIUtils.isDevMode()) {
				out.println(startLine + SCUIUtils.addAdditionalParams(SCUIUtils.makeCacheableAndLocalizabel("/ext/ext-all.js", false, "ALWAYS", uiContext), request) + endLine);
				out.println(getJSBTargetFiles("scuiplatextfixes", uiContext, request));
			
				//ext-all already has english
				if(localizedJs != null && !localizedJs.contains("ext-lang-en.js")) {
					out.println(startLine + SCUIUtils.addAdditionalParams(SCUIUtils.applyCaching(localizedJs, SCUIUtils.isDevMode()? "never" : "always", uiContext), request) + endLine);
				}
			} else {
				out.println(getJSBTargetFiles("extAll", uiContext, request));
				out.println(getJSBTargetFiles("scuiplatextfixes", uiContext, request));
				if(localizedJs != null) {
					out.println(startLine + SCUIUtils.addAdditionalParams(SCUIUtils.applyCaching(localizedJs, SCUIUtils.isDevMode()? "never" : "always", uiContext), request) + endLine);
				}
			}
			out.println(getJSBTargetFiles("scuiPlat", uiContext, request));
			// The literals bundle is written only when extension bundle compatibility mode is off.
			if(!SCUIUtils.isExtBundleCompatabilityMode()) {
				out.println(getJSBTargetFiles("scuiPlatPlatExtLiterals", uiContext, request));
			}

			String dataTypFile = SCUIUtils.makeCacheableAndLocalizabel("/dataType/DataType.js", false, "always", uiContext);
			out.println(startLine + SCUIUtils.addAdditionalParams(dataTypFile, request, false) + endLine);
			out.println(startLine + SCUIUtils.addAdditionalParams(SCUIUtils.makeCacheableAndLocalizabel("/loadJSLib/jsLib.js", false, "always", uiContext), request, false) + endLine);
			// Unlike the other two includes, the resource script is requested with the "never"
			// caching option.
			out.println(startLine + SCUIUtils.addAdditionalParams(SCUIUtils.makeCacheableAndLocalizabel("/permission/resource.js", false, "never", uiContext), request, false) + endLine);
			out.println("<script>");
			out.println("	 Ext.BLANK_IMAGE_URL = '" + ctxPath + "/platform/icons/s.gif';");
			// context path without its leading slash; empty for the root context
			out.println("	 sc.plat.info.Application.setApplicationContext('" + (ctxPath.length() > 0 ? ctxPath.substring(1) : ctxPath) + "');"); 
			out.println("	 sc.plat.info.Application.setApplicationId('" + SCUIUtils.getApplicationId(uiContext) + "');");
			out.println("	 sc.plat.info.Application.setDevMode(" + SCUIUtils.isDevMode() + ");");
			out.println("	 sc.plat.info.Application.setAutomationMode(" + String.valueOf(automationMode) + ");");
			out.println("	 sc.plat.info.Application.setCookies(" + SCUIUtils.getCookiesAsJson(uiContext)  + ");");
			out.println("	 sc.plat.info.Application.setRequestLogEnabledInCtx(" + SCUIUtils.isRequestLogEnabledInCtx(uiContext) + ");");
			out.println("	 sc.plat.info.Application.setRequestLogEnabled(" + SCUIUtils.isRequestLogEnabled(uiContext) + ");");
			StringBuffer buff = getUserPrefs(pageContext, out);
			if(buff != null) {
				out.print(getUserPrefs(pageContext, out));
			}
			// Each statement from getUserPrefs begins with its own newline, so this println only
			// ends the last statement before the closing script tag.
			out.println();
			out.println("</script>");
			return SKIP_BODY;
		} catch(IOException ioe) {
			// Only two fixed messages are logged; the underlying IOException travels as the cause
			// of the thrown JspException.
			if(logger.isErrorEnabled()) {
				logger.error("SCUIPlatformDependenciesTag: Exception occured while writing to stream");
				logger.error("SCUIPlatformDependenciesTag: Throwing Exception");
			}
			throw new JspException("Exception occured while writing to stream ", ioe);
		}
	}

	/**
	 * Emits one newline-terminated script tag per path in the named library, each prefixed with
	 * the context path of the request held by uiContext and then passed through
	 * addAdditionalParams. For context "/app" and entry "/a.js", the path handed to
	 * addAdditionalParams is "/app/a.js". An empty library yields an empty string.
	 */
	private String getJSBTargetFiles(String targetName, SCUIContext uiContext, HttpServletRequest request) {
		StringBuffer buff = new StringBuffer();
		String startLine = "<script type=\"text/javascript\" src=\"";
		ArrayList library = SCUIUtils.getJSFilesForLibray(targetName, uiContext);
		for(Iterator li = library.listIterator(); li.hasNext();) {
			buff.append(startLine);
			String scriptSrc = (String)li.next();
			scriptSrc = SCUIUtils.addAdditionalParams(uiContext.getRequest().getContextPath() + scriptSrc, request);
			buff.append(scriptSrc).append("\"></script>").append('\n');
		}
		return buff.toString();
	}

	/**
	 * EVAL_PAGE lets the rest of the page be processed after the tag.
	 */
	public int doEndTag() {
		return EVAL_PAGE;
	}

	/**
	 * Builds the script statements that pass the user, preference and locale settings to the client.
	 */
	private StringBuffer getUserPrefs(PageContext pageContext, JspWriter out){
		// The context is looked up again from the page context rather than taken from doStartTag.
		SCUIContext uiContext = SCUIContextHelper.getUIContext((HttpServletRequest) pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());
		StringBuffer buff = new StringBuffer();
		
		// user preferences
		SCUISecurityContext securityContext = uiContext.getSecurityContext();
		// User name and login id are emitted whenever a security context exists, even if there are
		// no preferences.
		if(securityContext != null){
			setProperty(buff, "setUserName", securityContext.getUsername());
			setProperty(buff, "setUserId", securityContext.getLoginId());
		}
		SCUIUserPreferences userPreferences = uiContext.getUserPreferences();
		// Without preferences, only the identity statements above are returned.
		if(userPreferences == null){
			return buff;
		}
		if(userPreferences.getTheme() != null){
			setProperty(buff, "setTheme", userPreferences.getTheme().getName());
		}
		// Only String values become setProperty calls; other values are skipped. Statements follow
		// the HashMap's iteration order, which is not guaranteed to be stable.
		HashMap map = userPreferences.getPropertyMap();
		if(map != null){
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				Object value = map.get(key);
				if(!(value instanceof String)){
					continue;
				}
				setGenericProperty(buff, key, (String)value);				
			}
		}
		
		// user locale settings
		ISCUILocale uiLocale = userPreferences.getLocale();
		// Without a locale, no locale setters are written.
		if(uiLocale == null){
			return buff;
		}
		// Any of these locale values that is null is silently omitted by setProperty.
		setProperty(buff, "setLocaleCode", uiLocale.getLocaleCode());
		setProperty(buff, "setTimezone", uiLocale.getTimezone());
		setProperty(buff, "setCountry", uiLocale.getCountry());
		setProperty(buff, "setLanguage", uiLocale.getLanguage());
		setProperty(buff, "setVariant", uiLocale.getVariant());
		setProperty(buff, "setVolumeUOM", uiLocale.getVolumeUOM());
		setProperty(buff, "setWeightUOM", uiLocale.getWeightUOM());
		setProperty(buff, "setDimensionUOM", uiLocale.getDimensionUOM());
		setProperty(buff, "setCurrency", uiLocale.getCurrency());
		
		return buff;
	}
	
	/**
	 * Appends one statement on a new, tab-indented line. Only the value is escaped, not the setter
	 * name. For example, setter "setTheme" with value "blue" appends "\n\t
	 * sc.plat.Userprefs.setTheme('blue');".
	 */
	private void setProperty(StringBuffer buff, String setterMethod, String value){
		if(value == null){
			return;
		}
		buff.append("\n\t sc.plat.Userprefs.").append(setterMethod).append("('").append(escapeJs(value)).append("');");
	}
	
	private void setGenericProperty(StringBuffer buff, String property, String value){
		if(value == null){
			return;
		}
		// Both key and value are escaped. For example, key "k" and value "O'Brien" give
		// setProperty('k','O\'Brien');.
		buff.append("\n\t sc.plat.Userprefs.").append("setProperty('").append(escapeJs(property)).append("','").append(escapeJs(value)).append("');");
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string within a script block.
	 */
	private static String escapeJs(String value){
		if(value == null){
			return null;
		}
		// Capacity starts at the input length and grows as escapes add characters.
		StringBuffer escaped = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '\\': escaped.append("\\\\"); break;
				case '\'': escaped.append("\\'"); break;
				case '"': escaped.append("\\\""); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '<': escaped.append("\\u003c"); break;
				case '>': escaped.append("\\u003e"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
}
