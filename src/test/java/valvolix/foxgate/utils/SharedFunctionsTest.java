/*
 * Pins how parseTime normalizes a time setting: a number of hours passes through, the keyword of
 * the given mode comes back in lower case whatever its case ("permanent" or "disabled"), and the
 * other mode's keyword, a negative number, a word or null fall back to the default.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvolix.foxgate.utils.SharedFunctions.TimeParse;

class SharedFunctionsTest {

	@Test
	void timesAreHoursOrTheKeywordOfTheirMode() {
		assertEquals("12", SharedFunctions.parseTime("12", "36", TimeParse.PERMANENT));
		assertEquals("permanent", SharedFunctions.parseTime("Permanent", "36", TimeParse.PERMANENT));
		assertEquals("disabled", SharedFunctions.parseTime("DISABLE", "12", TimeParse.DISABLE));
		assertEquals("12", SharedFunctions.parseTime("permanent", "12", TimeParse.DISABLE));
		assertEquals("36", SharedFunctions.parseTime("DISABLE", "36", TimeParse.PERMANENT));
		assertEquals("36", SharedFunctions.parseTime("-1", "36", TimeParse.PERMANENT));
		assertEquals("2", SharedFunctions.parseTime("soon", "2", TimeParse.DISABLE));
		assertEquals("2", SharedFunctions.parseTime(null, "2", TimeParse.DISABLE));
	}
}
