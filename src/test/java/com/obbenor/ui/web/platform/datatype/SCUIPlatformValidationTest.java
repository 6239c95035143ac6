/*
 * Checks SCUIPlatformValidation's number, length, date and time checks against data types taken
 * from the platform's YFCDataTypeRepository. Each validate call returns a response whose message
 * key is null exactly when it is valid; the error helper asserts this before returning the key.
 * The JVM default locale is pinned to US for the class and restored afterwards, so number parsing
 * without a user locale does not vary by machine. A German locale is passed explicitly in the
 * second group, and the last group uses XML date and time formats.
 */
package com.obbenor.ui.web.platform.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.datatype.SCUIValidationResponse;
import com.obbenor.ui.web.framework.extensions.ISCUIDataType;
import com.obbenor.ui.web.platform.localization.SCUILocale;
import com.pelmevel.yfc.util.YFCDataTypeRepository;
import com.pelmevel.yfc.util.YFCLocale;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SCUIPlatformValidationTest {

	private static Locale jvmLocale;

	/** Without a user locale, numbers are read in the JVM's locale. */
	@BeforeClass
	public static void pinLocale() {
		// Saved first, so restoreLocale can put back whatever locale the JVM started with.
		jvmLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterClass
	public static void restoreLocale() {
		Locale.setDefault(jvmLocale);
	}

	private static ISCUIDataType type(String name) {
		return YFCDataTypeRepository.getInstance().getDataTypes().get(name);
	}

	private static String error(SCUIValidationResponse response) {
		// Ties the two views of a response together: valid means there is no message key, and the
		// reverse.
		assertEquals(response.getValidationResponse() == null, response.isValid());
		return response.getValidationResponse();
	}

	@Test
	public void validatesNumbersAgainstDataTypeRulesInOrder() {
		ISCUIDataType price = type("UnitPrice");
		// Under the US locale, surrounding spaces and a space used as a group separator are
		// accepted for UnitPrice.
		assertNull(error(SCUIPlatformValidation.validateNumber(price, " 1 234.50 ")));
		// A blank value counts as valid, not as a parse failure.
		assertNull(error(SCUIPlatformValidation.validateNumber(price, "  ")));
		// The checks run in a fixed order: whole-string parse, sign, zero, then fraction digits.
		// For example, -1.234 also has too many fraction digits, but it reports the sign error
		// first.
		assertEquals("parsing_of_entire_string_to_number_failed", error(SCUIPlatformValidation.validateNumber(price, "12abc")));
		assertEquals("value_should_not_be_negative_for_datatype", error(SCUIPlatformValidation.validateNumber(price, "-1.234")));
		assertEquals("value_should_not_contain_zero", error(SCUIPlatformValidation.validateNumber(price, "0.00")));
		assertEquals("number_of_fraction_digits_exceeded", error(SCUIPlatformValidation.validateNumber(price, "1.234")));
		// 1.230 passes while 1.234 fails, so the trailing zero is not counted against the
		// fraction-digit limit.
		assertNull(error(SCUIPlatformValidation.validateNumber(price, "1.230")));

		ISCUIDataType count = type("Count");
		// Count takes whole numbers only, so 1.5 fails parsing rather than the fraction-digit
		// check.
		assertEquals("parsing_of_entire_string_to_number_failed", error(SCUIPlatformValidation.validateNumber(count, "1.5")));
		assertNull(error(SCUIPlatformValidation.validateNumber(count, "999999999")));
		// Adding one to the accepted 999999999 crosses the Count bound.
		assertEquals("number_not_within_the_maximum_and_minimum_bounds", error(SCUIPlatformValidation.validateNumber(count, "1000000000")));
		ISCUIDataType quantity = type("Quantity");
		// Quantity bounds are checked on both the positive and the negative side.
		assertEquals("number_not_within_the_maximum_and_minimum_bounds", error(SCUIPlatformValidation.validateNumber(quantity, "10000000000.5")));
		assertEquals("number_not_within_the_maximum_and_minimum_bounds", error(SCUIPlatformValidation.validateNumber(quantity, "-10000000000")));

		assertTrue(SCUIPlatformValidation.lengthValidation(type("Text-40"), "x".repeat(40)));
		assertFalse(SCUIPlatformValidation.lengthValidation(type("Text-40"), "x".repeat(41)));
		// A null data type throws SCUIException instead of returning an invalid response.
		try {
			SCUIPlatformValidation.validateNumber(null, "1");
			throw new AssertionError("no data type");
		} catch (SCUIException expected) {
		}
	}

	@Test
	public void readsNumbersDatesAndTimesInTheUserLocale() {
		SCUILocale de = new SCUILocale(YFCLocale.getYFCLocale("de_DE"));
		// In de_DE the dot groups thousands and the comma marks decimals, so -1.234,5 reads as
		// -1234.5. Quantity allows both the negative sign and the single fraction digit, which
		// UnitPrice would not.
		assertNull(error(SCUIPlatformValidation.validateNumber(type("Quantity"), "-1.234,5", de)));
		// 1,23456 has five fraction digits, more than Quantity allows.
		assertEquals("number_of_fraction_digits_exceeded", error(SCUIPlatformValidation.validateNumber(type("Quantity"), "1,23456", de)));
		// The German day.month.year form parses, and 29.02.24 is a real leap day; the ISO form on
		// the next line is refused in this locale.
		assertNull(error(SCUIPlatformValidation.validateDate("29.02.24", de)));
		assertEquals("entire_string_could_not_be_parsed_into_date", error(SCUIPlatformValidation.validateDate("2024-02-29", de)));
		assertNull(error(SCUIPlatformValidation.validateTime("13:05", false, de)));
	}

	@Test
	public void validatesXmlDatesAndTimesStrictly() {
		// Without a locale, dates are XML year-month-day values and are checked strictly: the 2024
		// leap day passes, but 2023-02-29 does not exist and fails.
		assertNull(error(SCUIPlatformValidation.validateDate("2024-02-29")));
		assertEquals("entire_string_could_not_be_parsed_into_date", error(SCUIPlatformValidation.validateDate("2023-02-29")));
		// A five-digit year gets its own message rather than the general parse failure.
		assertEquals("year_cannot_be_greater_than_9999", error(SCUIPlatformValidation.validateDate("10000-01-01")));
		assertNull(error(SCUIPlatformValidation.validateDateTime("2024-01-31T23:59:59")));
		// validateDateTime needs the time part, so a bare date fails.
		assertEquals("entire_string_could_not_be_parsed_into_date", error(SCUIPlatformValidation.validateDateTime("2024-01-31")));
		assertNull(error(SCUIPlatformValidation.validateTime("23:59:59", true)));
		// Trailing characters after the time make the whole parse fail.
		assertEquals("unable_to_parse_time_from_text", error(SCUIPlatformValidation.validateTime("12:30x", false)));
	}
}
