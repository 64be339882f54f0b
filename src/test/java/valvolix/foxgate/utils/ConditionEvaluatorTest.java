/*
 * Checks ConditionEvaluator.evaluate against one parsed JSON answer. Every condition in the list
 * must hold for a true result, and a malformed condition, a missing field or an unknown operator
 * gives false.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import valvolix.foxgate.libs.com.google.gson.JsonObject;
import valvolix.foxgate.libs.com.google.gson.JsonParser;

class ConditionEvaluatorTest {

	/**
	 * country and countryCode don't match on purpose: each condition reads its own field. The
	 * object named by an address serves the placeholder tests.
	 */
	private static final JsonObject ANSWER = JsonParser.parseString(
			"{\"hosting\":true,\"countryCode\":\"DE\",\"country\":\"United States\",\"risk\":67,\"203.0.113.10\":{\"proxy\":\"yes\"}}").getAsJsonObject();

	@Test
	void allConditionsMustHold() {
		// Spaces around the operator are allowed, and "de" matches DE, so the equality check
		// ignores case.
		assertTrue(ConditionEvaluator.evaluate(ANSWER, List.of("{hosting} = true", "{countryCode}=de"), "203.0.113.10"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{hosting}=true", "{countryCode}=FR"), "203.0.113.10"));
		// A value may hold spaces, and the address is passed as "x" when no condition uses it.
		assertTrue(ConditionEvaluator.evaluate(ANSWER, List.of("{country}=United States"), "x"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{country}!=United States"), "x"));
	}

	@Test
	void numericAndNegatedComparisons() {
		// With risk 67, >=67, <=67, >66 and <68 all hold. Only a strict >67 fails.
		assertTrue(ConditionEvaluator.evaluate(ANSWER, List.of("{risk}>=67", "{risk}<=67", "{risk}>66", "{risk}<68", "{countryCode}!=FR"), "x"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{risk}>67"), "x"));
		// A numeric operator on a non-numeric field gives false rather than an error.
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{countryCode}>3"), "x"));
	}

	@Test
	void nestedFieldNamedByTheAddress() {
		// %IP% and {IP} both become the given address, which names the nested object. For another
		// address the path is missing, so the check fails.
		assertTrue(ConditionEvaluator.evaluate(ANSWER, List.of("{%IP%.proxy}=yes"), "203.0.113.10"));
		assertTrue(ConditionEvaluator.evaluate(ANSWER, List.of("{{IP}.proxy}=yes"), "203.0.113.10"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{%IP%.proxy}=yes"), "198.51.100.1"));
	}

	@Test
	void malformedOrMissingConditionsFail() {
		// A field without braces, an absent field and the unknown operator ~ are each false.
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("hosting=true"), "x"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{missing}=1"), "x"));
		assertFalse(ConditionEvaluator.evaluate(ANSWER, List.of("{hosting}~true"), "x"));
	}
}
