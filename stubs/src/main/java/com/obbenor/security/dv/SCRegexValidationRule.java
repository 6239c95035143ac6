// Stand-in for the data validation library's SCRegexValidationRule (outside code not served by any registry).
package com.obbenor.security.dv;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Passes an input that every whitelist pattern matches in full and that is no longer than the
 * maximum length (when one is set). A null or empty input passes only when null is allowed.
 */
public class SCRegexValidationRule implements ISCValidationRule {

	private String name;
	private boolean allowNull;
	private int maximumLength = -1;
	private final List<Pattern> whiteListPatterns = new ArrayList<Pattern>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public void setMaximumLength(int maximumLength) {
		this.maximumLength = maximumLength;
	}

	public void addWhitelistPattern(String pattern) {
		whiteListPatterns.add(Pattern.compile(pattern));
	}

	public List<Pattern> getWhiteListPatterns() {
		return whiteListPatterns;
	}

	public String getValid(String context, String input) throws SCValidationException {
		if (input == null || input.length() == 0) {
			if (allowNull) {
				return input;
			}
			throw new SCValidationException(context + ": input required");
		}
		if (maximumLength >= 0 && input.length() > maximumLength) {
			throw new SCValidationException(context + ": input longer than " + maximumLength);
		}
		for (Pattern p : whiteListPatterns) {
			if (!p.matcher(input).matches()) {
				throw new SCValidationException(context + ": input does not match " + p.pattern());
			}
		}
		return input;
	}
}
