/*
 * Runs once when the servlet container initializes this servlet and sets up request validation for
 * the application; it serves no requests of its own. It first has the datatype helper load the
 * datatype validation rules. Then it replaces the default cookie-name and cookie-value rules in
 * the application's validator with stricter whitelist regex rules.
 */
package com.obbenor.ui.web.framework.security;

import com.obbenor.security.dv.ISCValidationRule;
import com.obbenor.security.dv.SCRegexValidationRule;
import com.obbenor.security.dv.SCValidator;
import com.obbenor.security.dv.web.SCUIWebValidationUtils;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.helpers.SCUIDataTypeHelper;

import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;

/**
 * <p>
 * Registers the datatype and cookie validation rules when the servlet is initialized.
 *
 */
public class SCUIDataValidationInitServlet extends HttpServlet {
    
	private static final long serialVersionUID = -8088882371162515190L;

	
	
	public void init(ServletConfig config) throws ServletException
    {
         super.init(config);
         Logger logger = SCUILoggerHelper.getLogger(SCUIDataValidationInitServlet.class);
         // Datatype rules are loaded before the cookie defaults are replaced.
         addDatatypeRules(config, logger);
         addCustomRules(config, logger);
    }



	private void addCustomRules(ServletConfig config, Logger logger) {
		SCValidator validator = SCValidator.getInstanceFor(SCUIWebValidationUtils.getApplicationID(config.getServletContext()));
		 
		 SCRegexValidationRule rule;
		 
		 //Override default rule for HTTPCookieName
		 rule = new SCRegexValidationRule();
		 
		 // Naming the rule "_default_" registers it under the same name the validator's default
		 // rules use.
		 rule.setName("_default_");
		 // Only letters, digits, hyphen, underscore, dot and colon are allowed, and the trailing *
		 // lets an empty name match.
		 rule.addWhitelistPattern("^[a-zA-Z0-9\\-_\\.:]*$");
		 // A missing cookie name fails validation, unlike cookie values below.
		 rule.setAllowNull(false);
		 
		 if (logger.isDebugEnabled())
		 	logger.debug("Overriding default validaiton rule to (Pattern: ^[a-zA-Z0-9\\-_\\.:]*$) for validating all cookie names");	
		 
		 // The list that getDefaultRules returns is emptied before the new rule is added; when it
		 // returns null the clear is skipped and the rule is simply added.
		 ArrayList<ISCValidationRule> existingRules = validator.getDefaultRules("HTTPCookieName");
		 if (existingRules != null)
			 existingRules.clear();
		 validator.addDefaultRule(rule, "HTTPCookieName");
		 
		 //Override default rule for HTTPCookieValue
		 rule = new SCRegexValidationRule();
		 
		 rule.setName("_default_");
		 // Also accepts !, slash, plus, equals, space and caret, so values such as "a+b=c/d" pass
		 // while a semicolon or quote does not.
		 rule.addWhitelistPattern("^[a-zA-Z0-9.!\\-\\/+=_ :\\^]*$");
		 rule.setAllowNull(true);
		 
		 if (logger.isDebugEnabled())
			 logger.debug("Overriding default validaiton rule to (Pattern: ^[a-zA-Z0-9.!\\-\\/+=_ :\\^]*$) for validating all cookie values");	
		 
		 existingRules = validator.getDefaultRules("HTTPCookieValue");
		 if (existingRules != null)
			 existingRules.clear();
		 validator.addDefaultRule(rule, "HTTPCookieValue");
	}



	private void addDatatypeRules(ServletConfig config, Logger logger) {
		if (logger.isDebugEnabled())
			logger.debug("Calling datatype provider to regiser datatype validation rules ..");
		SCUIDataTypeHelper.loadDataTypeValidationRules(config.getServletContext());
		if (logger.isDebugEnabled())
			logger.debug("Calling datatype provider to regiser datatype validation rules .. done.");
	}

}
