package util;

import android.os.Bundle;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns bundles into JSON text and JSON text into maps.
 */
public final class BundleUtils {

  /**
   * Built once and reused for every parse.
   */
  private static final JsonAdapter<Map<String, Object>> MAP_ADAPTER = new Moshi.Builder()
      .build()
      .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

  private BundleUtils() {
  }

  /** The bundle as a JSON object; nested bundles become nested objects. */
  public static String toJson(Bundle bundle) {
    return toJsonObject(bundle).toString();
  }

  private static JSONObject toJsonObject(Bundle bundle) {
    JSONObject json = new JSONObject();
    // A null bundle gives "{}".
    if (bundle == null) {
      return json;
    }
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      try {
        // Nested bundles recurse. Other values go through JSONObject.wrap; when it cannot wrap a
        // value it returns null, and put then leaves the key out.
        json.put(key, value instanceof Bundle ? toJsonObject((Bundle) value) : JSONObject.wrap(value));
      } catch (JSONException e) {
        // A value JSON cannot hold (NaN or infinity) is left out.
      }
    }
    return json;
  }

  /** The JSON object as a map; null text gives an empty map. */
  public static Map<String, Object> parseJsonStringToMap(String json) throws IOException {
    if (json == null) {
      return new HashMap<>(0);
    }
    Map<String, Object> map = MAP_ADAPTER.fromJson(json);
    // The text "null" parses to null and also gives an empty map.
    return map != null ? map : new HashMap<>(0);
  }
}
