/*
 * Does only startup work; the overridden service ignores every request. init binds the application
 * cache and reads the dev-mode and compatibility system properties. It also wires a listener that
 * registers the Ext JSB target the first time dev mode is switched on. Next it loads the framework
 * JS library definitions, and the optional extfixes ones if present. Last, it adds whitelist regex
 * validation rules for specific JSON-carrying parameters and a preferences cookie.
 */
package com.obbenor.ui.web.framework.servlets;

import com.obbenor.security.dv.SCRegexValidationRule;
import com.obbenor.security.dv.SCValidator;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.event.SCUIEventRegistery;
import com.obbenor.ui.web.framework.extensions.ISCEventListener;
import com.obbenor.ui.web.framework.helpers.SCUIJSLibraryHelper;
import com.obbenor.ui.web.framework.utils.SCUIApplicationCacheManager;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;

public class SCUIInitializerServlet extends HttpServlet {
	
	private static Logger logger= SCUILoggerHelper.getLogger(SCUIInitializerServlet.class);
	
	private static final long serialVersionUID = -4650637279910534654L;
	/**
	 * Shared by init and the dev-mode listener so that registerExtJSBTarget runs at most once per
	 * servlet instance.
	 */
	private boolean extJSBTargetRegistered;
	
	public synchronized void init(final ServletConfig config) throws ServletException
    {
        super.init(config);
        //create and bind the cache instance. This instance will be used for subsequent requests.
        SCUIApplicationCacheManager.getCacheFor(config.getServletContext());	
        String devmode = System.getProperty("wufdevmode");
        if(SCUIUtils.isTrue(devmode)){
        	SCUIUtils.setDevMode(true);
        }
		
        // The event is registered only if absent, but a new listener is still added on every init
        // call.
        if (!SCUIEventRegistery
				.isEventRegistered("wufDevModeChange")) {
			SCUIEventRegistery
			.registerEvent("wufDevModeChange");
		}
		SCUIEventRegistery.addListener("wufDevModeChange",
				new ISCEventListener() {
							public void handleEvent(String eventName,
									Object eventData) {
								if(logger.isTraceEnabled()){
									logger.trace("event notified " + eventName + ", Data : " + eventData);
								}
								if (!extJSBTargetRegistered) {
									// Switches on for a Boolean true or a string that isTrue
									// accepts; any other payload is ignored.
									if ((eventData instanceof Boolean && (Boolean)eventData) || (eventData instanceof String && SCUIUtils.isTrue((String)eventData))) {
										extJSBTargetRegistered = true;
										SCUIUtils.registerExtJSBTarget(config.getServletContext());
									}
								}
								
							}
						});
		
		String compatabilityMode = System.getProperty("extbundlecompatabilitymode");
        if(SCUIUtils.isTrue(compatabilityMode)){
        	SCUIUtils.setExtBundleCompatabilityMode(true);
        }
        
        // Mashup extensions are switched on at every startup, independent of the system
        // properties.
        SCUIUtils.setApplyMashupExtensions(true);
        //Load the framework JS library definitions
        SCUIJSLibraryHelper.loadJSLibraryXml("/builder/UIFwk.jsb", config.getServletContext());
        // The extfixes library is optional and is loaded only when the resource exists.
        if (SCUIUtils.resourceExists("/extfixes/extfixes.jsb",config.getServletContext()))
        {
        	SCUIJSLibraryHelper.loadJSLibraryXml("/extfixes/extfixes.jsb", config.getServletContext());
        }
	
        SCValidator validator = SCValidator.getInstanceFor(SCUIUtils.getApplicationId(config.getServletContext()));
        SCRegexValidationRule rule=null;
		 if (SCUIUtils.isDevMode())
		 {
			 // The flag is set before registering so that a later wufDevModeChange event does not
			 // register the target again.
			 extJSBTargetRegistered=true;
			 SCUIUtils.registerExtJSBTarget(config.getServletContext());
		 }
		 		 
		 // Each name listed here gets its own copy of the same JSON-friendly parameter rule.
		 String[] jsonDataParamNames = {"scdashboardinput"};
		 for (int i = 0; i < jsonDataParamNames.length; i++) {
			 rule = new SCRegexValidationRule();
			 // Allows letters, digits, braces, brackets, commas, colons and both quote kinds, plus
			 // . - / + = _ and space.
			 rule.addWhitelistPattern("^[a-zA-Z0-9.\\-\\/+=_ \\}\\{\\]\\[,:'\" ]*$");
			 rule.setAllowNull(true);
			 rule.setName(jsonDataParamNames[i]);
			 validator.addRule(rule, "HTTPParameterValue");
		 }
		 
		 	/*
		 	 * Pattern will allow JSON-Objects and Arrays
		 	 */
			 rule = new SCRegexValidationRule();
			 // Like the dashboard rule, but also allows caret and leaves out slash and single
			 // quote.
			 rule.addWhitelistPattern("^[a-zA-Z0-9.\\-+,=_:\\^\"\\{\\}\\[\\] ]*$");
			 rule.setAllowNull(true);
			 rule.setName("changes");
			 validator.addRule(rule, "HTTPParameterValue");
			 
			 // Pattern will allow JSON-Objects, Arrays and XML markup
			 rule = new SCRegexValidationRule();
			 // Adds angle brackets and slash to the "changes" character set, so simple XML markup
			 // passes.
			 rule.addWhitelistPattern("^[a-zA-Z0-9.\\-+,=_<>/:\\^\"\\{\\}\\[\\] ]*$");
			 rule.setAllowNull(true);
			 rule.setName("inputString");
			 validator.addRule(rule, "HTTPParameterValue");
			 
			 //Restricts the characters and length allowed in the designer preferences cookie
			 rule = new SCRegexValidationRule();
			 rule.addWhitelistPattern("^[a-zA-Z0-9.%!;\\?\\|\\-+,=_<>/:\\^\"\\{\\}\\[\\]\\(\\) ]*$");
			 rule.setAllowNull(true);
			 rule.setName("ys-sci_designer_preferences");
			 // Besides the character whitelist, values longer than 1000 characters are rejected.
			 rule.setMaximumLength(1000);
			 validator.addRule(rule, "HTTPCookieValue");
    }
	public void service(ServletRequest request, javax.servlet.ServletResponse response) {
		// Used only for initialization; requests are ignored
		return;
	}
}
