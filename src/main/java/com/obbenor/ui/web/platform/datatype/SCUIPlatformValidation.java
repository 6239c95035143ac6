package com.obbenor.ui.web.platform.datatype;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;
import com.ibm.sterling.G11N;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.datatype.SCUIValidationResponse;
import com.obbenor.ui.web.framework.extensions.ISCUIDataType;
import com.obbenor.ui.web.framework.extensions.ISCUILocale;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.localization.SCUILocale;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataTypeRepository;
import com.pelmevel.yfc.util.YFCI18NUtils;
import com.pelmevel.yfc.util.YFCLocale;

import java.text.ParsePosition;
import java.util.Date;

public class SCUIPlatformValidation {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(SCUIPlatformValidation.class);
	
	
	/**
	 * Passes when the value has no more characters than the data type length. With length 10, a
	 * 10-character value passes and an 11-character one fails. value must not be null.
	 */
	public static boolean lengthValidation(ISCUIDataType dataType, String value) {
		if (dataType.getLength() < value.length()) {
			return false;
		}
		return true;
	}
	

	public static SCUIValidationResponse validateNumber(ISCUIDataType dataType,
			String value) {
		return validateNumber(dataType, value, null);
	}

	/**
	 * 
	 * @param dataType
	 * @param value
	 * @param locale
	 * @throws SCUIException
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateNumber(ISCUIDataType dataType,
			String value, ISCUILocale locale) {
		if (dataType == null) {
			if (cat.isEnabledFor(YFCLogLevel.ERROR)) {
				cat.error(G11N
						.getString(
								"resources/afc",
								"SCUIPlatformValidation: dataType cannot be null"));
				cat.error(G11N.getString("resources/afc",
						"SCUIPlatformValidation: Throwing Exception"));
			}
			throw new SCUIException("dataType cannot be null");
		}
		// Null or blank input is reported as valid, so an empty field never produces a number
		// error here.
		if (value == null || "".equals(value.trim())) {
			return getValidationResponse(null);
		}
		value = value.trim();
		// Only the plain space character is removed, so "1 000" is checked as "1000". Tabs and
		// other whitespace inside the text are kept.
		value = value.replace(" ", ""); // To handle white spaces 

		// The data type must be a YFCDataTypeRepository.DataType, or the cast throws
		// ClassCastException.
		return validateNumberConstraints(
				(YFCDataTypeRepository.DataType) dataType, value, locale);
	}


	
	/**
	 * 
	 * @param errMsg
	 * @return SCUIValidationResponse Object.
	 */
	private static SCUIValidationResponse getValidationResponse(String errMsg) {
		SCUIValidationResponse validationResponse = new SCUIValidationResponse();
		if (SCUIUtils.isVoid(errMsg)) {
			validationResponse.setValid(true);
		} else {
			if (cat.isEnabledFor(YFCLogLevel.ERROR)) {
				cat.error("SCUIPlatformValidation: " + errMsg);
			}
			validationResponse.setValidationResponse(errMsg);
			validationResponse.setValid(false);
		}
		return validationResponse;
	}

	/**
	 * The checks run in a fixed order and the first failure is returned: full parse, sign, zero,
	 * fraction digits, then range.
	 */
	private static SCUIValidationResponse validateNumberConstraints(
			YFCDataTypeRepository.DataType dataType, String text, ISCUILocale locale) {
		boolean negative = dataType.isNegativeAllowed();
		int decimalDigits = dataType.getDecimalDigits();
		boolean containsZero = dataType.isZeroAllowed();

		NumberFormat nf = getNumberFormat(locale, decimalDigits);
		Number n = null;

		// Check that the parse succeeded and the entire string
		// was parsed.

		ParsePosition pp = new ParsePosition(0);
		n = nf.parse(text, pp);
		// Parsing stops at the first character it cannot use. For "12abc" the index ends at 2 and
		// the text is rejected. Because text is never empty here, a failed parse also ends here,
		// so n is non-null below.
		if (pp.getIndex() != text.length()) {
			return getValidationResponse("parsing_of_entire_string_to_number_failed");
		}

		// Check that the numeric string doesn't contain negative values for datatype
		// in which negative values are not allowed.

		if (!negative && n.doubleValue() < 0) {
			return getValidationResponse("value_should_not_be_negative_for_datatype");
		}

		// Check that the numeric string doesn't contain zero values 
		// in which Zero's are not allowed.

		if (!containsZero) {
			// With no decimals allowed the value is compared as a long, which truncates toward
			// zero.
			if (decimalDigits == 0) {
				if (n.longValue() == 0) {
					return getValidationResponse("value_should_not_contain_zero");
				}
			} else {
				if (n.doubleValue() == 0) {
					return getValidationResponse("value_should_not_contain_zero");
				}
			}
		}
		
		
		// Check that the number of floating point digits in the numeric string doesn't exceeds
		// the maximum number of fraction digits.
		
		if (!validateNumOfFractionDigits(text, decimalDigits, locale)) {
			return getValidationResponse("number_of_fraction_digits_exceeded");
		}

		// Check that the numeric string value lies inside the set-minimum and set-maximum value range bounds.
		
		if (!(n.doubleValue() <= dataType.getMaxDecimalValue().doubleValue() && n.doubleValue() >= dataType.getMinValue())) {
			return getValidationResponse("number_not_within_the_maximum_and_minimum_bounds");
		}

		return getValidationResponse(null);
	}

	/**
	 * @param text
	 * @param decimalDigits
	 * @param locale
	 * @return true if the text has no more fraction digits than allowed.
	 */
	private static boolean validateNumOfFractionDigits(String text, int decimalDigits, ISCUILocale locale) {
		YFCLocale yfcLocale = null;
		if (locale != null) {
			if (locale instanceof SCUILocale) {
				yfcLocale = ((SCUILocale) locale).getYFCLocale();
			} else {

				yfcLocale = YFCLocale.getYFCLocale(locale.getLocaleCode());
			}
		} else
			yfcLocale = YFCLocale.getDefaultLocale();

		// This is a round trip. The value is formatted with at most decimalDigits fraction digits,
		// read back, and compared with the original. With 2 digits, "1.234" becomes 1.23 and is
		// rejected, while "1.230" stays 1.23 and passes.
		Double parsedValue = YFCI18NUtils.getDeFormattedDouble(yfcLocale,
				text);

		ULocale jLocale = yfcLocale.getULocale();
		NumberFormat onf = NumberFormat.getInstance(jLocale);
		onf.setMaximumFractionDigits(decimalDigits);
		String formattedValue = null;
		try {
			formattedValue = onf.format(parsedValue);
		} catch (Exception e) {
		}

		double doubleWithCorrectDecimals = YFCI18NUtils.getDeFormattedDouble(
				yfcLocale, formattedValue);

		return (doubleWithCorrectDecimals == parsedValue.doubleValue());
	}

	/**
	 * Gets NumberFormat according to the locale.
	 * 
	 * @param locale
	 * @param decimalDigits
	 * @return the NumberFormat limited to the given fraction digits.
	 */
	private static NumberFormat getNumberFormat(ISCUILocale locale,
			int decimalDigits) {
		NumberFormat nf = null;
		if (locale == null) {
			nf = NumberFormat.getInstance();
		} else {
			nf = NumberFormat.getInstance(locale.getJLocale());
		}
		nf.setMaximumFractionDigits(decimalDigits);
		// parseIntegerOnly stops at the decimal separator. "1.5" then consumes only "1" and fails
		// the whole-string check.
		if (decimalDigits == 0) {
			nf.setParseIntegerOnly(true);
		}
		return nf;
	}

	/**
	 * SimpleDateFormat instances hold parse state, so these shared ones are only used inside
	 * synchronized blocks.
	 */
	private static final DateFormat XMLDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	private static final DateFormat XMLDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");


	
	/**
	 * 
	 * @param value
	 * @param locale
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateDate(String value,	ISCUILocale locale) {
		return internaldatetimeValidation(value, locale, false);
	}

	/**
	 * 
	 * @param value
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateDate(String value) {
		return internaldatetimeValidation(value, null, false);
	}

	
	/**
	 * 
	 * @param value
	 * @param locale
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateDateTime(String value,	ISCUILocale locale) {
		return internaldatetimeValidation(value, locale, true);
	}

	/**
	 * 
	 * @param value
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateDateTime(String value) {
		return internaldatetimeValidation(value, null, true);
	}

	/**
	 * 
	 * @param value
	 * @param locale
	 * @param showTime
	 * @return SCUIValidationResponse Object.
	 */
	private static SCUIValidationResponse internaldatetimeValidation(
			String value, ISCUILocale locale, boolean showTime) {
		if (YFCCommon.isVoid(value)) {
			return getValidationResponse(null);
		}
		value = value.trim();
		DateFormat f = (locale == null) ? ((showTime) ? XMLDateTimeFormat
				: XMLDateFormat) : new SimpleDateFormat((showTime) ? locale
				.getTimestampFormat() : locale.getDateFormat());
		Date d;
		// The lock on XMLDateTimeFormat also covers XMLDateFormat. setLenient(false) rejects
		// out-of-range fields such as month 13 instead of rolling them over.
		synchronized (XMLDateTimeFormat) {
			f.setLenient(false);
			ParsePosition pp = new ParsePosition(0);
			d = f.parse(value, pp);
			if (pp.getIndex() != value.length())
			{
				return getValidationResponse("entire_string_could_not_be_parsed_into_date");
			}
		}
		Calendar c = (locale == null) ? Calendar.getInstance() : Calendar
				.getInstance(locale.getJLocale());
		c.setTime(d);
		int year = c.get(Calendar.YEAR);
		// Years of five or more digits, such as 10000, are rejected even when the pattern parsed
		// them.
		if (year > 9999)
			return getValidationResponse("year_cannot_be_greater_than_9999");
		return getValidationResponse(null);
	}

	/**
	 * These shared time formats are guarded by the lock on XMLTimeFormat.
	 */
	private static DateFormat XMLTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private static DateFormat XMLHourMinuteTimeFormat = new SimpleDateFormat(
			"HH:mm");

	/**
	 * 
	 * @param value
	 * @param showSeconds
	 * @return SCUIValidationResponse object.
	 */
	public static SCUIValidationResponse validateTime(String value,	boolean showSeconds) {
		return validateTime(value, showSeconds, null);
	}

	/**
	 * 
	 * @param value
	 * @param showSeconds
	 * @param locale
	 * @return SCUIValidationResponse Object.
	 */
	public static SCUIValidationResponse validateTime(String value,	boolean showSeconds, ISCUILocale locale) {
		if (YFCCommon.isVoid(value)) {
			return getValidationResponse(null);
		}
		value = value.trim();
		DateFormat f = (locale == null) ? ((showSeconds) ? XMLTimeFormat
				: XMLHourMinuteTimeFormat) : 
					new SimpleDateFormat((showSeconds) ? locale.getTimeFormat() : locale.getHourMinuteTimeFormat());
		ParsePosition pp = new ParsePosition(0);
		synchronized (XMLTimeFormat) {
			f.setLenient(false);
			f.parse(value, pp);
		}
		// The parsed Date is discarded; only how much text was consumed matters. For example,
		// "12:30x" fails with the HH:mm pattern.
		if (pp.getIndex() != value.length()) {
			return getValidationResponse("unable_to_parse_time_from_text");
		}
		return getValidationResponse(null);
	}
}
