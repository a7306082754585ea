/*
 * Chooses one experiment case for a user from a JSON map of variations. In a debuggable app it
 * pools the cases of every variation. Otherwise a variation adds its cases only when the user's
 * segment is below the variation's test ratio and every audience condition holds. Each condition
 * is checked by the ConditionOp registered for its key in matchers, and the rules inside a
 * condition are combined by "and" or, for any other operation, by "or". A random case is drawn
 * from the pooled cases, and malformed input is reported through DebugLog.assertFailed and yields
 * an empty object.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AudienceFilter {
    /**
     * Keys are grouped by how their user value is compared: time_zone as an integer, device keys
     * as case-insensitive strings, and versions as dotted numbers.
     */
    private static final List<String> timeZoneKeys = Collections.singletonList("time_zone");
    private static final List<String> deviceKeys = Arrays.asList("bundle_id", "region", "platform", "device_type", "device_brand", "device_model");
    private static final List<String> versionKeys = Arrays.asList("app_version", "os_version");

    /**
     * Insertion-ordered, so conditions are checked for time zone first, then for the device keys,
     * then for the versions, each group in its list order. Only keys registered here are ever
     * checked, and any other key in an audience is ignored.
     */
    private static final Map<String, ConditionOp> matchers = new LinkedHashMap<>();

    static {
        // Compares the user's integer against the rule's "value" using eq, ne, gt, ge, lt or le.
        // Any other op throws an AssertionError, which selectVariation catches.
        ConditionOp<Integer> intConditionOp = new ConditionOp<Integer>() {
            @Override
            public Integer parseValue(final JsonElement value) {
                return value.getAsInt();
            }

            @Override
            public boolean matches(final Integer value, final JsonObject condition) {
                String op = condition.get("op").getAsString();
                int expected = condition.get("value").getAsInt();
                switch (op) {
                    case "eq":
                        return value.compareTo(expected) == 0;
                    case "ne":
                        return value.compareTo(expected) != 0;
                    case "gt":
                        return value.compareTo(expected) > 0;
                    case "ge":
                        return value.compareTo(expected) >= 0;
                    case "lt":
                        return value.compareTo(expected) < 0;
                    case "le":
                        return value.compareTo(expected) <= 0;
                    default:
                        throw new AssertionError("Invalid op : " + op);
                }
            }
        };

        // Lowercases both the user value and every condition value, so "Samsung" equals "samsung".
        // "in" and "ni" scan the rule's "value" array, so on an empty array "ni" is true and "in"
        // is false.
        ConditionOp<String> stringConditionOp = new ConditionOp<String>() {
            @Override
            public String parseValue(final JsonElement value) {
                return value.getAsString();
            }

            @Override
            public boolean matches(final String value, final JsonObject condition) {
                String v = value.toLowerCase();
                String op = condition.get("op").getAsString();
                JsonElement valueElement = condition.get("value");
                switch (op) {
                    case "eq":
                        return TextUtils.equals(valueElement.getAsString().toLowerCase(), v);
                    case "ne":
                        return !TextUtils.equals(valueElement.getAsString().toLowerCase(), v);
                    case "ni": {
                        JsonArray arr = valueElement.getAsJsonArray();
                        for (int i = 0; i < arr.size(); ++i) {
                            if (TextUtils.equals(v, arr.get(i).getAsString().toLowerCase())) {
                                return false;
                            }
                        }
                        return true;
                    }
                    case "in": {
                        JsonArray arr = valueElement.getAsJsonArray();
                        for (int i = 0; i < arr.size(); ++i) {
                            if (TextUtils.equals(v, arr.get(i).getAsString().toLowerCase())) {
                                return true;
                            }
                        }
                        return false;
                    }
                    default:
                        throw new AssertionError("Invalid op : " + op);
                }
            }
        };

        // Orders versions with compareV, so "1.10" is greater than "1.9". "in" and "ni" test
        // compareV equality against each array entry, which means "2.0" counts as in ["2"].
        ConditionOp<String> versionConditionOp = new ConditionOp<String>() {
            @Override
            public String parseValue(final JsonElement value) {
                return value.getAsString();
            }

            @Override
            public boolean matches(final String userValue, final JsonObject condition) {
                String op = condition.get("op").getAsString();
                JsonElement conditionValueElement = condition.get("value");
                switch (op) {
                    case "eq":
                        return compareV(userValue, conditionValueElement.getAsString()) == 0;
                    case "ne":
                        return compareV(userValue, conditionValueElement.getAsString()) != 0;
                    case "gt":
                        return compareV(userValue, conditionValueElement.getAsString()) > 0;
                    case "ge":
                        return compareV(userValue, conditionValueElement.getAsString()) >= 0;
                    case "lt":
                        return compareV(userValue, conditionValueElement.getAsString()) < 0;
                    case "le":
                        return compareV(userValue, conditionValueElement.getAsString()) <= 0;
                    case "in": {
                        JsonArray arr = conditionValueElement.getAsJsonArray();
                        for (int i = 0; i < arr.size(); ++i) {
                            if (compareV(userValue, arr.get(i).getAsString()) == 0) {
                                return true;
                            }
                        }
                        return false;
                    }
                    case "ni": {
                        JsonArray arr = conditionValueElement.getAsJsonArray();
                        for (int i = 0; i < arr.size(); ++i) {
                            if (compareV(userValue, arr.get(i).getAsString()) == 0) {
                                return false;
                            }
                        }
                        return true;
                    }
                    default:
                        throw new AssertionError("Invalid op : " + op);
                }
            }
        };

        for (String key : timeZoneKeys) {
            matchers.put(key, intConditionOp);
        }
        for (String key : deviceKeys) {
            matchers.put(key, stringConditionOp);
        }
        for (String key : versionKeys) {
            matchers.put(key, versionConditionOp);
        }
    }

    /**
     * Compares dotted versions segment by segment as integers and returns a negative, zero or
     * positive value, with missing trailing segments counted as 0. For example, "1.10" against
     * "1.9" splits to [1,10] and [1,9], which are equal at index 0, and then 10 - 9 = 1 marks the
     * left side as greater. A non-numeric segment such as "1.2b" throws NumberFormatException,
     * which selectVariation catches.
     */
    private static int compareV(final String v1, final String v2) {
        String[] left = v1.split("\\.");
        String[] right = v2.split("\\.");
        int maxLength = Math.max(left.length, right.length);
        int i = 0;
        while (i < maxLength) {
            int x = (i < left.length) ? Integer.valueOf(left[i]) : 0;
            int y = (i < right.length) ? Integer.valueOf(right[i]) : 0;
            if (x != y) {
                return x - y;
            }
            ++i;
        }
        return 0;
    }

    /**
     * @param context      用于在debug下抛异常
     * @param rawUserInfo  用户信息
     * @param rawVariation 各variation
     * @return 从选中的variation的cases中随机选出的一个case
     */
    public static JsonObject selectVariation(final Context context, final JsonObject rawUserInfo, final JsonObject rawVariation) {

        // The catches below cover Gson getAs* calls on missing or mistyped fields, user values
        // absent from rawUserInfo, unknown ops and unparsable versions. Each of these ends in an
        // empty JsonObject unless assertFailed rethrows in a debug build.
        try {
            // In a debuggable app no segment or audience check runs, and every variation
            // contributes its "cases" to the pool.
            if (AppDebugChecker.isDebuggable(context)) {
                //debug下不做筛选, 从所有variation的cases中随机选
                JsonArray allCases = new JsonArray();
                for (Map.Entry<String, JsonElement> e : rawVariation.entrySet()) {
                    JsonObject rawCases = e.getValue().getAsJsonObject();
                    allCases.addAll(rawCases.getAsJsonArray("cases"));
                }
                return pickRandomCase(allCases);
            } else {
                JsonArray selectedCases = new JsonArray();
                for (Map.Entry<String, JsonElement> e : rawVariation.entrySet()) {
                    JsonObject variationObj = e.getValue().getAsJsonObject();
                    // max_test_user_ratio and ap_segment must both be present as ints. A variation
                    // is considered only when segment < ratio: segment 30 passes a ratio of 50,
                    // segment 50 does not, and a ratio of 0 excludes every non-negative segment.
                    int maxRatio = variationObj.get("max_test_user_ratio").getAsInt();

                    int userSegment = rawUserInfo.get("ap_segment").getAsInt();
                    if (userSegment < maxRatio) {
                        boolean failed = false;
                        JsonObject audience = variationObj.getAsJsonObject("audience");
                        for (Map.Entry<String, ConditionOp> matcher : matchers.entrySet()) {
                            // Once one key fails, the remaining matchers are still iterated but do
                            // nothing.
                            if (!failed) {
                                String key = matcher.getKey();
                                ConditionOp matcherObj = matcher.getValue();
                                boolean match = true;
                                // A missing audience object, or no condition for this key, counts
                                // as a match.
                                if (audience != null) {
                                    JsonObject condition = audience.getAsJsonObject(key);
                                    if (condition != null) {
                                        // The user value is parsed only when a condition exists
                                        // for the key, so rawUserInfo needs only the keys the
                                        // audience uses. A missing key makes parseValue throw
                                        // NullPointerException.
                                        Object value = matcherObj.parseValue(rawUserInfo.get(key));
                                        JsonArray rawValues = condition.getAsJsonArray("values");
                                        //有些values缺少operation, 此时按"and"处理
                                        JsonElement optionEle = condition.get("operation");
                                        // Any operation other than "and" behaves as "or".
                                        String option = optionEle == null ? "and" : optionEle.getAsString();

                                        boolean decided = false;
                                        // Each rule is an object with "op" and "value" handed to
                                        // matches. "and" stops at the first rule that fails, and
                                        // "or" stops at the first rule that matches.
                                        for (int i = 0; i < rawValues.size(); ++i) {
                                            JsonElement ruleEle = rawValues.get(i);
                                            JsonObject rule = ruleEle.getAsJsonObject();
                                            boolean singleMatched = matcherObj.matches(value, rule);
                                            if (TextUtils.equals(option, "and")) {
                                                if (!singleMatched) {
                                                    match = false;
                                                    decided = true;
                                                    break;
                                                }
                                            } else {
                                                if (singleMatched) {
                                                    match = true;
                                                    decided = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // When no rule broke the loop, "and" saw every rule match
                                        // and "or" saw none, so the result is true only for "and".
                                        // With an empty "values" array, "and" passes and "or"
                                        // fails.
                                        if (!decided) {
                                            match = TextUtils.equals(option, "and");
                                        }
                                    } else {
                                        //no rule, match
                                    }
                                } else {
                                    //no audience, match
                                }
                                if (match) {
                                    //continue to test next matcher
                                } else {
                                    failed = true;
                                }
                            }
                        }
                        if (!failed) {
                            // A passing variation with no "cases" array adds nothing instead of
                            // failing.
                            JsonArray cases = variationObj.getAsJsonArray("cases");
                            if (cases != null) {
                                selectedCases.addAll(cases);
                            }
                        }
                    }
                }
                // Cases from all passing variations share one pool, so a variation's weight is its
                // case count. With 1 and 3 cases, the second variation is drawn 3 times in 4.
                return pickRandomCase(selectedCases);
            }

        } catch (NullPointerException e) {
            // Each catch prints the trace only when Logger is enabled, then reports through
            // assertFailed. In a debuggable app with assertions on, assertFailed throws a new
            // AssertionError out of this method; otherwise execution falls through to the empty
            // result.
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
            DebugLog.assertFailed(context, e.toString());
        } catch (IllegalStateException e) {
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
            DebugLog.assertFailed(context, e.toString());
        } catch (ClassCastException e) {
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
            DebugLog.assertFailed(context, e.toString());
        } catch (AssertionError e) {
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
            DebugLog.assertFailed(context, e.toString());
        } catch (NumberFormatException e) {
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
            DebugLog.assertFailed(context, e.toString());
        }

        // An empty object means "no case", both after an error and, through pickRandomCase, when
        // no case was eligible.
        return new JsonObject();
    }

    /**
     * Draws an index uniformly in [0, size). Because Math.random() is below 1, for 3 cases a draw
     * of 0.7 gives (int) 2.1 = 2, and the index never reaches size. An element that is not an
     * object throws, and selectVariation's handlers catch it.
     */
    private static JsonObject pickRandomCase(final JsonArray cases) {
        if (cases.size() == 0) {
            return new JsonObject();
        } else {
            int index = (int) (Math.random() * cases.size());
            return cases.get(index).getAsJsonObject();
        }
    }

    /**
     * Pairs a parser for the user-info element with a predicate over one rule object. matchers
     * holds it as a raw type, so parseValue's result is passed to matches unchecked.
     */
    interface ConditionOp<T> {
        T parseValue(JsonElement value);

        boolean matches(T value, JsonObject condition);
    }
}
