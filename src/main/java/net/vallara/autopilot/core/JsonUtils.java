/*
 * Builds the JSON request body sent for autopilot configuration and provides general JSON helpers.
 * buildRequestParams starts from the device fields made by buildDeviceInfo and adds sample-user
 * and attribution fields to that same audience object. It wraps it with the autopilot code, SDK
 * version, timestamps, custom audience and, for authorized users, identity fields. sanitizeValue
 * drops placeholder strings from both. The load helpers read assets or files into a JsonObject,
 * and deepCopy clones trees recursively. MapDeserializerDoubleAsIntFix turns a tree into plain
 * maps and lists for Gson.
 */
package net.vallara.autopilot.core;

import com.tormerio.app.framework.AppContext;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.tormerio.commons.country.CountryCodeManager;

import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.DebugLog;
import net.vallara.autopilot.utils.AppDebugChecker;
import net.vallara.autopilot.utils.Logger;
import net.vallara.common.analytics.attribution.AttributionHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class JsonUtils {
	/**
	 * Works with normalizeElement and deepCopy as a mutual recursion, so nested objects and arrays
	 * are rebuilt at every depth while primitives and JsonNull are returned as is.
	 */
	private static JsonArray normalizeArray(JsonArray jsonArray) {
		JsonArray normalizedArray = new JsonArray();
		for (JsonElement element : jsonArray) {
			normalizedArray.add(normalizeElement(element));
		}
		return normalizedArray;
	}

	private static JsonElement normalizeElement(JsonElement element) {
		if ((element instanceof JsonPrimitive) || (element instanceof JsonNull)) {
			return element;
		}
		if (element instanceof JsonObject) {
			return deepCopy(element.getAsJsonObject());
		}
		if (element instanceof JsonArray) {
			return normalizeArray(element.getAsJsonArray());
		}
		// Reached only by a JsonElement subclass other than the four Gson types checked above.
		throw new UnsupportedOperationException("Unsupported element: " + element);
	}

	/**
	 * The audience object is filled step by step and attached to the root only at the end, so
	 * every audience field added below is sent.
	 */
	static JsonObject buildRequestParams(Context context) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("autopilot_code", Integer.valueOf(AutopilotManager.Holder.INSTANCE.getAutopilotCode()));
		jsonObject.addProperty("sdk_version", AppUtils.getSdkVersion(context));
		JsonObject audience = buildDeviceInfo(context);
		Boolean isSampleUser = PreferenceStore.isSampleUser(context);
		// A null answer means nothing is stored, so the key is left out instead of being sent as
		// false.
		if (isSampleUser != null) {
			audience.addProperty("is_sample_user", isSampleUser);
		}
		JsonObject customAudience = PreferenceStore.getCustomAudience(context);
		// An empty custom audience is left out of the request entirely.
		if (customAudience.size() > 0) {
			jsonObject.add("custom_audience", customAudience);
			Logger.infoTagged("Autopilot-CustomAudience", String.valueOf(customAudience));
		}
		jsonObject.addProperty("local_timestamp", Long.valueOf(System.currentTimeMillis()));
		jsonObject.addProperty("local_ServerTime_Offset", Long.valueOf(PreferenceStore.getServerTimeOffset(context)));
		Boolean isAuthorized = PreferenceStore.isAuthorized(context);
		if (isAuthorized != null) {
			jsonObject.addProperty("isAuthorized", isAuthorized);
		}
		// Device id, customer user id and attribution fields are sent only when isAuthorized is
		// true; a null or false value skips the whole block.
		if (isAuthorized != null && isAuthorized.booleanValue()) {
			jsonObject.addProperty("device_id", PreferenceStore.getDeviceId(context));
			AutopilotManager manager = AutopilotManager.Holder.INSTANCE;
			String customerUserId;
			// The manager's in-memory id wins, and the stored one is read only when that field is
			// null; an in-memory empty string is not replaced and is then skipped by the isEmpty
			// check.
			if (manager.customerUserId == null) {
				customerUserId = PreferenceStore.getCustomerUserId(manager.context);
			} else {
				customerUserId = manager.customerUserId;
			}
			if (!TextUtils.isEmpty(customerUserId)) {
				jsonObject.addProperty("customer_user_id", customerUserId);
			}
			AttributionHelper.AttributionInfo attributionData = AttributionHelper.getAttributionInfo(context);
			if (!attributionData.isDefault) {
				try {
					// Example: "25+" gives ua_age_min 25, and "18-24" gives min 18 and max 24;
					// other shapes add nothing. A non-numeric part throws and is caught below, so
					// "18-x" leaves only ua_age_min set.
					if (!(TextUtils.isEmpty(attributionData.adsetAge) || attributionData.adsetAge.toLowerCase().equalsIgnoreCase("unknown"))) {
						String uaAge = attributionData.adsetAge;
						DebugLog.logMessage("uaAge:" + uaAge);
						if (uaAge.contains("+")) {
							audience.addProperty("ua_age_min", Integer.valueOf(Integer.parseInt(uaAge.trim().replace("+", ""))));
						} else if (uaAge.contains("-")) {
							String[] ages = uaAge.split("-");
							audience.addProperty("ua_age_min", Integer.valueOf(Integer.parseInt(ages[0])));
							audience.addProperty("ua_age_max", Integer.valueOf(Integer.parseInt(ages[1])));
						}
					}
				} catch (Exception e) {
					DebugLog.logMessage("uaAge parse err:" + e.getMessage());
				}
				putIfNotEmpty(audience, "download_channel", attributionData.channel);
				// Enum constant names also pass through sanitizeValue, so a constant whose name
				// matches a placeholder token in any letter case is dropped.
				putIfNotEmpty(audience, "ua_gender", attributionData.gender.name());
				putIfNotEmpty(audience, "af_status", attributionData.organicType.name());
				putIfNotEmpty(audience, "media_source", attributionData.mediaSource);
				putIfNotEmpty(audience, "campaign", attributionData.campaign);
				putIfNotEmpty(audience, "campaign_id", attributionData.campaignId);
				putIfNotEmpty(audience, "agency", attributionData.agency);
				putIfNotEmpty(audience, "ad_id", attributionData.adId);
				putIfNotEmpty(audience, "adset", attributionData.adset);
				putIfNotEmpty(audience, "adset_id", attributionData.adsetId);
				// adgroup and adgroup_id repeat the adset values under a second pair of keys.
				putIfNotEmpty(audience, "adgroup", attributionData.adset);
				putIfNotEmpty(audience, "adgroup_id", attributionData.adsetId);
			}
		}
		jsonObject.add("audience", audience);
		return jsonObject;
	}

	/**
	 * Returns an empty object, never null, for an empty path or any open or parse failure. The
	 * failure is only logged, and the stream is closed in finally either way.
	 */
	public static JsonObject loadJsonFromAssets(Context context, String path) {
		JsonObject jsonObject = new JsonObject();
		if (TextUtils.isEmpty(path)) {
			return jsonObject;
		}
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(path);
			jsonObject = parseJson(inputStream);
		} catch (Exception e) {
			DebugLog.logMessage("err:" + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return jsonObject;
	}

	private static JsonObject parseJson(InputStream inputStream) {
		JsonObject jsonObject = new JsonObject();
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(inputStream, "utf-8"));
			// A top-level array or literal fails this cast, and the catch then returns the empty
			// object.
			jsonObject = (JsonObject) new JsonParser().parse(reader);
		} catch (Exception e) {
			DebugLog.logMessage("ERR:" + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return jsonObject;
	}

	/**
	 * A null object is rendered as the text "null" rather than throwing.
	 */
	public static String toJsonString(JsonObject jsonObject) {
		if (jsonObject == null) {
			return "null";
		}
		return prettyPrint(jsonObject.toString());
	}

	/**
	 * A missing key or a JSON null gives "". A nested object or a multi-element array cannot
	 * convert, so it is reported through assertFailed and also gives "". The object itself must
	 * not be null, since get runs outside the try.
	 */
	public static String getStringValue(JsonObject jsonObject, String key) {
		JsonElement element = jsonObject.get(key);
		try {
			if (element == null || (element instanceof JsonNull)) {
				return "";
			}
			return element.getAsString();
		} catch (ClassCastException | IllegalStateException | UnsupportedOperationException e) {
			DebugLog.assertFailed(AppContext.getContext(), e.toString());
			return "";
		}
	}

	public static String prettyPrint(String jsonOrigin) {
		// Pretty printing costs a parse and re-serialization, so it runs only in verbose mode.
		// Text that does not parse is returned unchanged.
		if (!DebugLog.verbose) {
			return jsonOrigin;
		}
		try {
			return new GsonBuilder().setPrettyPrinting().create().toJson(new JsonParser().parse(jsonOrigin));
		} catch (Exception e) {
			return jsonOrigin;
		}
	}

	/**
	 * Adds the key only when the value survives sanitizeValue, so placeholders never appear as
	 * keys with empty strings.
	 */
	private static void putIfNotEmpty(JsonObject jsonObject, String key, String value) {
		String val = sanitizeValue(value);
		if (!TextUtils.isEmpty(val)) {
			jsonObject.addProperty(key, val);
		}
	}

	static JsonObject buildDeviceInfo(Context context) {
		JsonObject jsonObject = new JsonObject();
		// Inverse of the existing-user flag: true unless the user was recorded as existing.
		jsonObject.addProperty("new_initial_user", Boolean.valueOf(!PreferenceStore.isExistingUser(context)));
		jsonObject.addProperty("bundle_id", context.getPackageName());
		jsonObject.addProperty("os_version", sanitizeValue(Build.VERSION.RELEASE));
		jsonObject.addProperty("app_version", AppUtils.getAppVersion(context));
		jsonObject.addProperty("region", sanitizeValue(CountryCodeManager.getInstance().getCountryCode()));
		// Raw offset in seconds, without daylight saving; for example UTC+5:30 is 19800000 ms,
		// sent as 19800.
		jsonObject.addProperty("time_zone", Integer.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
		jsonObject.addProperty("platform", "android");
		jsonObject.addProperty("device_type", "Phone");
		jsonObject.addProperty("device_brand", sanitizeValue(Build.BRAND));
		jsonObject.addProperty("device_model", sanitizeValue(Build.MODEL));
		jsonObject.addProperty("__language", AppDebugChecker.getLocaleTag());
		return jsonObject;
	}

	// Placeholder values such as "unknown" or "none" are treated as empty.
	private static String sanitizeValue(String value) {
		// The commas on both sides make this a whole-token match: "none" matches ",none," but "one"
		// becomes ",one," and does not.
		if (TextUtils.isEmpty(value) || ",null,others,unknown,none,".contains("," + value.toLowerCase() + ",")) {
			// Lowercasing makes the check case-insensitive, so "Unknown" and "NULL" also become
			// "". A null input returns "" rather than null.
			value = "";
		}
		return value;
	}

	/**
	 * Each value goes through normalizeElement, so the copy shares no mutable object or array with
	 * the source.
	 */
	public static JsonObject deepCopy(JsonObject json) {
		JsonObject jsonObject = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			jsonObject.add(entry.getKey(), normalizeElement(entry.getValue()));
		}
		return jsonObject;
	}

	/**
	 * Behaves like loadJsonFromAssets but reads a file path: an empty name or any failure gives an
	 * empty object.
	 */
	public static JsonObject loadJsonFromFile(String fileName) {
		JsonObject jsonObject = new JsonObject();
		if (TextUtils.isEmpty(fileName)) {
			return jsonObject;
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			jsonObject = parseJson(inputStream);
		} catch (Exception e) {
			DebugLog.logMessage("err:" + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return jsonObject;
	}

	/**
	 * Errors are logged and swallowed, so the caller cannot tell whether the file was written.
	 */
	public static void saveJsonToFile(JsonObject jsonObject, String fileName) {
		OutputStream outputStream = null;
		JsonWriter writer = null;
		try {
			outputStream = new FileOutputStream(fileName);
			writer = new JsonWriter(new OutputStreamWriter(outputStream));
			new Gson().toJson(jsonObject, writer);
			// The writer is flushed first so that characters buffered in OutputStreamWriter are
			// encoded into the stream before the stream itself is flushed.
			writer.flush();
			outputStream.flush();
			DebugLog.logMessage("saved ---------->" + fileName);
		} catch (Exception e) {
			DebugLog.logMessage("err:" + e.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// Converts a JSON tree into plain lists and maps, keeping whole numbers as Long.
	public static class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {
		/**
		 * Recurses through arrays and objects. LinkedTreeMap keeps the JSON key order, and
		 * JsonNull becomes a null entry.
		 */
		private Object read(JsonElement element) {
			if (element instanceof JsonArray) {
				List list = new ArrayList<>();
				for (JsonElement item : element.getAsJsonArray()) {
					list.add(read(item));
				}
				return list;
			}
			if (element instanceof JsonObject) {
				Map map = new LinkedTreeMap<>();
				for (Map.Entry entry : element.getAsJsonObject().entrySet()) {
					map.put(entry.getKey(), read((JsonElement) entry.getValue()));
				}
				return map;
			}
			if (element instanceof JsonPrimitive) {
				JsonPrimitive primitive = element.getAsJsonPrimitive();
				if (primitive.isBoolean()) {
					return primitive.getAsBoolean();
				}
				if (primitive.isString()) {
					return primitive.getAsString();
				}
				if (primitive.isNumber()) {
					Number number = primitive.getAsNumber();
					// A number counts as whole when it equals its truncated long value, so 3.0
					// becomes 3L while 2.5 and -2.5 stay doubles.
					if (number.doubleValue() == number.longValue()) {
						return number.longValue();
					}
					return number.doubleValue();
				}
			}
			return null;
		}

		@Override
		public final Map<String, Object> deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
			// The top-level element must be a JSON object; an array gives a List and fails this
			// cast, and JsonNull yields null.
			return (Map) read(element);
		}
	}
}
