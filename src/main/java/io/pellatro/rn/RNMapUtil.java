/*
 * Converts values across the React Native bridge in both directions. Going out, toRNMap writes a
 * fixed set of fields for each supported SDK type, while toRNArray and the two append overloads
 * route each value by its runtime type and recurse through nested maps, lists and arrays, falling
 * back to toRNMap for anything else. Coming in, fromRNArray and fromRNMap turn bridge values into
 * Boolean, Double, String, HashMap and Object[] values, so callers work with no bridge types.
 * Every writable container comes from createMap or createArray, which use JavaOnlyMap and
 * JavaOnlyArray in place of Arguments when javaOnlyForTests is set.
 */
package io.pellatro.rn;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Translation;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.map.NavigationInfo;
import io.pellatro.mapwizesdk.map.PlacePreview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between Pellatro SDK objects, JSON, plain Java maps and lists, and React Native bridge
 * maps and arrays. lang selects which translation fills title, subtitle and details.
 */
public class RNMapUtil {

    private final static String TAG = "RNMapUtil";
    private final String lang;
    private final boolean javaOnlyForTests;

    public RNMapUtil(String lang) {
        // This constructor uses the Arguments-backed containers.
        this(lang, false);
    }
    public RNMapUtil(String lang, boolean javaOnlyForTests) {
        this.lang = lang;
        this.javaOnlyForTests = javaOnlyForTests;
    }



    /**
     * A null input gives an empty array rather than null. Each element goes through append, so
     * null elements become JS nulls in place.
     */
    public WritableArray toRNArray(Object[] objects) {
        WritableArray array = createArray();
        if (objects != null) {
            for (int i = 0;i<objects.length;i++) {
                append(array, objects[i]);
            }
        }
        return array;
    }

    public WritableArray toRNArray(List objectList) {
        // A null list also yields an empty array, because null is passed on to the array overload.
        return toRNArray(objectList==null?null:objectList.toArray());
    }

    /**
     * The type checks run in this order and the first match wins. The method returns null for null
     * input, for unsupported types, and when JSON conversion fails, and append then leaves such
     * values out.
     */
    public WritableMap toRNMap(Object object) {
        if (object != null) {
            if (object instanceof PlacePreview) {
                WritableMap map = createMap();
                PlacePreview placePreview = (PlacePreview) object;
                map.putString("id", placePreview.getId());
                map.putString("title", placePreview.getTitle());
                map.putString("subtitle", placePreview.getSubtitle());
                return map;
            } else if (object instanceof Place) {
                WritableMap map = createMap();
                Place place = (Place) object;
                fillCommon(place, map);
                map.putString("venueId", place.getVenueId());
                if (place.getPlaceTypeId() != null) {
                    map.putString("placeTypeId", place.getPlaceTypeId());
                }
                return map;
            }else if (object instanceof LatLngFloor) {
                WritableMap map = createMap();
                LatLngFloor latLngFloor = (LatLngFloor) object;
                map.putDouble("floor", latLngFloor.getFloor());
                map.putDouble("latitude", latLngFloor.getLatitude());
                map.putDouble("longitude", latLngFloor.getLongitude());
                return map;
            } else if (object instanceof JSONObject) {
                try {
                    // On a JSON error the failure is logged and execution falls through to the
                    // final return null.
                    return readJsonObject((JSONObject) object);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to serialize json", e);
                }
            } else if (object instanceof NavigationInfo) {
                WritableMap map = createMap();
                NavigationInfo navigationInfo = (NavigationInfo) object;
                // getDuration is sent under the key remainingTimeSeconds, so JS must read it by
                // that name.
                map.putDouble("remainingTimeSeconds", navigationInfo.getDuration());
                map.putDouble("distance", navigationInfo.getDistance());
                map.putDouble("locationDelta", navigationInfo.getLocationDelta());
                return map;
            } else if (Map.class.isAssignableFrom(object.getClass())) {
                WritableMap writableMap = createMap();
                // The cast is unchecked: passing each key to append casts it to String, so a map
                // with a non-String key throws ClassCastException here.
                Map<String, Object> map = (Map<String, Object>) object;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    append(writableMap, entry.getKey(), entry.getValue());
                }
                return writableMap;
            } else if (Venue.class.isAssignableFrom(object.getClass())) {
                WritableMap map = createMap();
                Venue venue = (Venue) object;
                fillCommon(venue, map);
                return map;
            } else if (Placelist.class.isAssignableFrom(object.getClass())) {
                WritableMap map = createMap();
                Placelist placelist = (Placelist) object;
                fillCommon(placelist, map);
                map.putString("venueId", placelist.getVenueId());
                // The place ids list becomes a JS array through toRNArray, which yields an empty
                // array if the list is null.
                map.putArray("placeIds",toRNArray(placelist.getPlaceIds()));
                return map;
            } else if (Layer.class.isAssignableFrom(object.getClass())) {
                WritableMap map = createMap();
                Layer layer = (Layer) object;
                // The floor key is written only when the layer has one, so JS sees no floor key at
                // all rather than a null value.
                if (layer.getFloor() != null) {
                    map.putDouble("floor", layer.getFloor());
                }
                map.putString("name", layer.getName());
                map.putString("type", layer.getType());
                return map;
            } else {
                Log.e(TAG, "Don't know how to convert type " + object.getClass());
            }
        }
        return null;
    }


    /**
     * Writes the fields shared by places, venues and place lists. data is converted through
     * toRNMap, so it can be any type that method supports, such as a JSONObject.
     */
    private void fillCommon(PellatroObject pellatroObject, WritableMap map) {
        map.putString("id", pellatroObject.getId());
        map.putString("name", pellatroObject.getName());
        map.putString("alias", pellatroObject.getAlias());
        map.putString("iconUrl", pellatroObject.getIconUrl());
        if (pellatroObject.getData() != null) {
            map.putMap("data", toRNMap(pellatroObject.getData()));
        }
        // Prefer the translation in the configured language, else fall back to the first one
        Translation translation = lang==null?null:pellatroObject.getTranslation(lang);
        if (translation == null) {
            List<Translation> translationList = pellatroObject.getTranslations();
            if (translationList.size() > 0) {
                translation = translationList.get(0);
            }
        }
        // With no matching translation and an empty translation list, title, subtitle and details
        // are left out of the map entirely.
        if (translation != null) {
            map.putString("title", translation.getTitle());
            map.putString("subtitle", translation.getSubtitle());
            map.putString("details", translation.getDetails());
        }
    }


    /**
     * The bridge has a single Number type, so every number comes back as a Double, e.g. [1, "a",
     * null] becomes {1.0, "a", null}. Null slots are kept so indices line up with the JS array.
     */
    public Object[] fromRNArray(ReadableArray readableArray) {
        Object[] objects = new Object[readableArray.size()];
        for (int i=0;i<readableArray.size();i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    objects[i] = null;
                    break;
                case Boolean:
                    objects[i] = readableArray.getBoolean(i);
                    break;
                case Number:
                    objects[i] = readableArray.getDouble(i);
                    break;
                case String:
                    objects[i] = readableArray.getString(i);
                    break;
                case Map:
                    objects[i] = fromRNMap(readableArray.getMap(i));
                    break;
                case Array:
                    objects[i] = fromRNArray(readableArray.getArray(i));
                    break;
            }
        }
        return objects;
    }

    /**
     * No case handles Null, so keys holding null are left out; a JS {a: null, b: 2} yields a
     * HashMap holding only b = 2.0.
     */
    public Map<String, Object> fromRNMap(ReadableMap readableMap) {
        Map<String, Object> map = new HashMap<>();
        for (ReadableMapKeySetIterator iterator = readableMap.keySetIterator(); iterator.hasNextKey();) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Map:
                    map.put(key, fromRNMap(readableMap.getMap(key)));
                    break;
                case Array:
                    map.put(key, fromRNArray(readableMap.getArray(key)));
                    break;
            }

        }
        return map;
    }


    /**
     * A null value writes no key at all. A ready WritableMap is stored as is. Arrays must be
     * object arrays, because an int[] passes isArray but fails the Object[] cast. A Long or Float
     * matches none of the scalar branches and reaches toRNMap, which logs it and returns null, so
     * the key is skipped.
     */
    public void append(WritableMap map, String key, Object object) {
        if (object != null) {
            if (WritableMap.class.isAssignableFrom(object.getClass())) {
                map.putMap(key, (WritableMap) object);
            } else if (object.getClass().isArray()) {
                map.putArray(key, toRNArray((Object[]) object));
            } else if (List.class.isAssignableFrom(object.getClass())) {
                map.putArray(key, toRNArray((List) object));
            } else if (object instanceof Boolean) {
                map.putBoolean(key, (Boolean) object);
            } else if (object instanceof Double) {
                map.putDouble(key, (Double) object);
            } else if (object instanceof Integer) {
                map.putInt(key, (Integer) object);
            } else if (object instanceof String) {
                map.putString(key, (String) object);
            } else {
                WritableMap subMap = toRNMap(object);
                if (subMap != null) {
                    map.putMap(key, subMap);
                }
            }
        }
    }
    /**
     * Unlike the map overload, null pushes a JS null here. A value that toRNMap cannot convert
     * pushes nothing, so every later element moves one index down.
     */
    public void append(WritableArray array, Object object) {
        if (object == null) {
            array.pushNull();
        } else if (WritableMap.class.isAssignableFrom(object.getClass())) {
            array.pushMap((WritableMap) object);
        } else if (object instanceof Boolean) {
            array.pushBoolean((Boolean) object);
        } else if (object instanceof Double) {
            array.pushDouble((Double) object);
        } else if (object instanceof Integer) {
            array.pushInt((Integer) object);
        } else if (object instanceof String) {
            array.pushString((String) object);
        } else if (object.getClass().isArray()) {
            array.pushArray(toRNArray((Object[]) object));
        } else if (List.class.isAssignableFrom(object.getClass())) {
            array.pushArray(toRNArray((List) object));
        } else {
            WritableMap subMap = toRNMap(object);
            if (subMap != null) {
                array.pushMap(subMap);
            }
        }
    }


    /**
     * Float, Double and Long values become doubles. Any other Number goes through putInt.
     */
    private WritableMap readJsonObject(JSONObject jsonObject) throws JSONException {
        WritableMap map = createMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // JSONObject.NULL matches none of the branches, so a key holding a JSON null is not
            // written to the map.
            Object value = jsonObject.get(key);

            // Example: {"a": 1, "b": 2.5, "c": 10000000000} gives a as an int, b as a double, and
            // c as a double because the JSON parser holds it as a Long.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                map.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Number) {
                map.putInt(key, jsonObject.getInt(key));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, jsonObject.getBoolean(key));
            } else if (value instanceof String) {
                map.putString(key, jsonObject.getString(key));
            } else if (value instanceof JSONObject) {
                map.putMap(key, readJsonObject(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                map.putArray(key, readJsonArray(jsonObject.getJSONArray(key)));
            }
        }
        return map;
    }

    /**
     * This follows the same number rules as readJsonObject, but a JSON null is pushed as a JS null
     * so array positions are kept.
     */
    private WritableArray readJsonArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = createArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                array.pushDouble(jsonArray.getDouble(i));
            } else if (value instanceof Number) {
                array.pushInt(jsonArray.getInt(i));
            } else if (value instanceof Boolean) {
                array.pushBoolean(jsonArray.getBoolean(i));
            } else if (value instanceof String) {
                array.pushString(jsonArray.getString(i));
            } else if (value instanceof JSONObject) {
                array.pushMap(readJsonObject(jsonArray.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                array.pushArray(readJsonArray(jsonArray.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            }
        }
        return array;
    }

    private WritableArray createArray() {
        // The flag is fixed at construction, so every container one instance creates is of the
        // same kind.
        if (javaOnlyForTests) {
            return new JavaOnlyArray();
        } else {
            return Arguments.createArray();
        }
    }

    private WritableMap createMap() {
        if (javaOnlyForTests) {
            return new JavaOnlyMap();
        } else {
            return Arguments.createMap();
        }
    }
}
