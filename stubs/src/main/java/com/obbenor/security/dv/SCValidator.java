// Stand-in for the data validation library's SCValidator (outside code not served by any registry).
package com.obbenor.security.dv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One validator per application. Rules are kept per input type ("HTTPParameterValue",
 * "HTTPCookieName", ...): named rules apply to the input of that name, default rules to an input
 * without named rules.
 */
public class SCValidator {

	private static final Map<String, SCValidator> INSTANCES = new HashMap<String, SCValidator>();

	private final Map<String, Map<String, ArrayList<ISCValidationRule>>> rules = new HashMap<String, Map<String, ArrayList<ISCValidationRule>>>();
	private final Map<String, ArrayList<ISCValidationRule>> defaultRules = new HashMap<String, ArrayList<ISCValidationRule>>();

	public static synchronized SCValidator getInstanceFor(String applicationId) {
		SCValidator validator = INSTANCES.get(applicationId);
		if (validator == null) {
			validator = new SCValidator();
			INSTANCES.put(applicationId, validator);
		}
		return validator;
	}

	public synchronized void addRule(ISCValidationRule rule, String type) {
		Map<String, ArrayList<ISCValidationRule>> byName = rules.get(type);
		if (byName == null) {
			byName = new HashMap<String, ArrayList<ISCValidationRule>>();
			rules.put(type, byName);
		}
		listFor(byName, rule.getName()).add(rule);
	}

	public synchronized void addDefaultRule(ISCValidationRule rule, String type) {
		listFor(defaultRules, type).add(rule);
	}

	/**
	 * The live list of default rules of the type, or null when none was added.
	 */
	public synchronized ArrayList<ISCValidationRule> getDefaultRules(String type) {
		return defaultRules.get(type);
	}

	/**
	 * Always null: this stand-in keeps no global rules, as nothing adds any.
	 */
	public ArrayList<ISCValidationRule> getGlobalRules(String type) {
		return null;
	}

	/**
	 * The input when it passes the named rules (or the default rules) of its type; an input
	 * without any rule passes.
	 */
	public String getValid(String context, String input, String name, String type) throws SCValidationException {
		ArrayList<ISCValidationRule> apply = new ArrayList<ISCValidationRule>();
		synchronized (this) {
			Map<String, ArrayList<ISCValidationRule>> byName = rules.get(type);
			ArrayList<ISCValidationRule> named = byName == null ? null : byName.get(name);
			ArrayList<ISCValidationRule> chosen = named != null && !named.isEmpty() ? named : defaultRules.get(type);
			if (chosen != null) {
				apply.addAll(chosen);
			}
		}
		for (ISCValidationRule rule : apply) {
			rule.getValid(context, input);
		}
		return input;
	}

	private static ArrayList<ISCValidationRule> listFor(Map<String, ArrayList<ISCValidationRule>> map, String key) {
		ArrayList<ISCValidationRule> list = map.get(key);
		if (list == null) {
			list = new ArrayList<ISCValidationRule>();
			map.put(key, list);
		}
		return list;
	}
}
