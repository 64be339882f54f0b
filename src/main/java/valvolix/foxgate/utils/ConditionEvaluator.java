package valvolix.foxgate.utils;

import java.util.List;
import java.util.regex.Pattern;

import valvolix.foxgate.libs.com.google.gson.JsonElement;
import valvolix.foxgate.libs.com.google.gson.JsonObject;

public class ConditionEvaluator {
    final static Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Evaluates a list of strings as conditions based on the provided JSON object.
     * Each condition consists of a field name and a value, only if all conditions are met
     * for the API result, it will return true, false otherwise.
     * <p>
     * Examples:
     * Condition: {countryCode}=DE
     * Condition: {hosting}=true
     * Condition: {query}=203.0.113.10
     *
     * @param pApiResult the JSON object containing the result to evaluate
     * @param pConditions  the list of strings containing the conditions to evaluate
     * @param pIp        the IP address to replace in the conditions
     * @return true if all conditions are met, false otherwise
     */
    public static boolean evaluate(JsonObject pApiResult, List<String> pConditions, String pIp) {
        // An empty list yields true.
        for (String vCondition : pConditions) {
            if (!evaluateSingle(pApiResult, vCondition, pIp)) {
                return false;
            }
        }
        return true;
    }

    private static boolean evaluateSingle(JsonObject pApiResult, String pCondition, String pIp) {
        try {
            // Whitespace is stripped from both the condition and the field value, so "{x} = a b"
            // matches a value of "ab".
            pCondition = WHITESPACE.matcher(pCondition).replaceAll("");
            if (!pCondition.startsWith("{") ||
                !pCondition.contains("}")) {
                return false;
            }
            // lastIndexOf keeps inner braces in the field name, e.g. "{a{.}b}=x" gives field
            // "a{.}b" and comparison "=x".
            String vFieldName = pCondition.substring(1, pCondition.lastIndexOf('}'));
            String vComparison = pCondition.substring(pCondition.lastIndexOf('}') + 1);
            JsonElement vFieldValue = getNestedFieldValue(pApiResult, vFieldName, pIp);

            // A missing or null field fails even a "!=" condition.
            if (vFieldValue == null || vFieldValue.isJsonNull()) {
                return false;
            }

            String vStringFieldValue = WHITESPACE.matcher(vFieldValue.getAsString()).replaceAll("");
            // Two-character operators must be tested before ">" and "<"; otherwise ">=5" would
            // match ">" and then fail to parse "=5".
            if (vComparison.startsWith(">=")) {
                double vNumericValue = Double.parseDouble(vStringFieldValue);
                double vComparisonValue = Double.parseDouble(vComparison.substring(2));
                return vNumericValue >= vComparisonValue;
            }
            else if (vComparison.startsWith("<=")) {
                double vNumericValue = Double.parseDouble(vStringFieldValue);
                double vComparisonValue = Double.parseDouble(vComparison.substring(2));
                return vNumericValue <= vComparisonValue;
            }
            else if (vComparison.startsWith("!=")) {
                return !vStringFieldValue.equalsIgnoreCase(vComparison.substring(2));
            }
            else if (vComparison.startsWith("=")) {
                // Equality is a case-insensitive string match, so "5.0" does not equal "5".
                return vStringFieldValue.equalsIgnoreCase(vComparison.substring(1));
            }
            else if (vComparison.startsWith(">")) {
                double vNumericValue = Double.parseDouble(vStringFieldValue);
                double vComparisonValue = Double.parseDouble(vComparison.substring(1));
                return vNumericValue > vComparisonValue;
            }
            else if (vComparison.startsWith("<")) {
                double vNumericValue = Double.parseDouble(vStringFieldValue);
                double vComparisonValue = Double.parseDouble(vComparison.substring(1));
                return vNumericValue < vComparisonValue;
            }
        }
        catch (Throwable ignore) {}
        return false;
    }

    private static JsonElement getNestedFieldValue(JsonObject pJsonObject, String pFieldName, String pIp) {
        if (pJsonObject == null) {
            return null;
        }
        // "{.}" ends up as a plain path separator.
        pFieldName = pFieldName.replace("{.}", ".");
        String[] vParts = pFieldName.split("\\.");
        JsonObject vCurrentObject = pJsonObject;

        for (int vIdx = 0; vIdx < vParts.length; vIdx++) {
            String vKey = vParts[vIdx].replace("{IP}", pIp).replace("%IP%", pIp);
            if (!vCurrentObject.has(vKey)) {
                return null;
            }

            JsonElement vNextElement = vCurrentObject.get(vKey);
            if (vIdx == vParts.length - 1) {
                return vNextElement;
            }

            if (vNextElement.isJsonObject()) {
                vCurrentObject = vNextElement.getAsJsonObject();
            }
            else {
                return null;
            }
        }
        return null;
    }
}
