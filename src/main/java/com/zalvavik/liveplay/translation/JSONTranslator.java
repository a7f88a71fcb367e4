package com.zalvavik.liveplay.translation;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.translation.exception.TranslateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains helper functions for JSON parsing.
 * JSONTranslators should be used to extract necessary data from an
 * API response string body.
 * <p>
 * During construction, a JSONTranslator needs a proper projection
 * definition string array which it uses to extract data.
 * <p/>
 * Parsing a JSON response string is done in two steps:
 * <ol><li>
 * All JSON response Strings from the Zalvavik API are in JSON format
 * and can be used as multi-dimensional arrays.
 * Our JSONTranslator begins the translation process by converting
 * the response string into multi-dimensional arrays.
 * (See {@link #parseJSONString(String)})
 * You should get the appropriate JSONTranslator for the call you are
 * making.
 * (See {@link com.zalvavik.liveplay.api.API})
 * If the parse JSON method returns successfully, you can begin step 2,
 * the extraction step.
 * </li>
 * <li>
 * See how this JSONTranslator parses the JSON string at
 * {@link #parseJSONString(String)}, and then extracts the data from
 * the parsed maps using {@link MultiMap#get(String)}. Note the use of
 * arrays (Square brackets) and objects (Curly braces) in a JSON
 * string.
 * <p/></li></ol>
 *
 * @see com.zalvavik.liveplay.api.API
 * @see com.zalvavik.liveplay.component.model.MultiMap
 */
public class JSONTranslator {
    /*==========================================================*
     * Fields
     *==========================================================*/

    /*---------------------*
     * Private
     *---------------------*/
    /**
     * The string array storing all field types used for
     * {@link #parseJSONString(String)}.
     */
    private String[] projection = new String[0];

    /**
     * The Map storing the projection key-value as parsed from
     * {@link #projection}.
     */
    private Map<String, String[]> projMap = new HashMap<>();

    /**
     * Whether the JSON Object at the top of the JSON string should be
     * treated as a list containing one MultiMap value or not. Some API calls
     * return an object instead of a list of objects where
     * a list is expected. For these API calls, this translator can
     * parse the single entry and store it as a map inside a list.
     *
     * @see #parseJSONString(String)
     */
    private boolean asList;

    /*==========================================================*
     * Constructor
     *==========================================================*/

    /**
     * Constructs a new JSONTranslator with the given projection
     * and parse-as-list condition.
     * <p/>
     *
     * @param proj   See {@link #projection} for more information.
     * @param asList See {@link #asList} for more information.
     */
    public JSONTranslator(String[] proj, boolean asList) {
        super();
        this.projection = proj;
        this.asList = asList;
        // splitProjections() reads this.projection, so the projection must be assigned before this
        // call.
        splitProjections();
    }

    /**
     * Constructs a new JSONTranslator with the given projection
     * and <code>asList</code> as <code>false</code>.
     * See {@link #JSONTranslator(String[], boolean)}
     * <p/>
     *
     * @param proj See {@link #projection} for more information.
     */
    public JSONTranslator(String[] proj) {
        this(proj, false);
    }

    /*==========================================================*
     * Methods
     *==========================================================*/

    /**
     * Parses the projection definition array to create the projection
     * Map. The Map can contain a Key String associated with
     * a String Array, both of which come from String values in the
     * projection definition array. See comments inside the code for
     * more details.
     */
    private void splitProjections() {
        Map<String, List<String>> tempProjMap = new HashMap<>();
        boolean isList = false;

        // projMap is filled only here, during construction. Each projection string adds exactly
        // one field to one named group.
        for(String sRaw : projection) {
            String s;

            // Once the list marker has been seen, every later entry is suffixed with it, so the
            // order of entries in the projection array matters.
            if(isList) {
                // Once isList has turned true (refer to the
                // next if clause), every following projection
                // String is suffixed with the default list value,
                // so its field is stored under the list's name.
                s = sRaw + C.translation.defaultValue.list;
            } else {
                s = sRaw;
            }

            // The check runs after any suffixing, so it can only turn isList on. Nothing ever
            // turns it off again.
            if(s.equals(C.translation.defaultValue.list)) {
                // If the projection String value is the
                // default list value defined in C, turn
                // isList on.
                isList = true;
            }

            // Split each projection String into multiple values.
            // Prefixes (@, #) in each String indicate that the
            // substring is a JSONArray (@) or MapObject (#)
            // in the JSON definition for the data key-value
            // projection.
            List<String> tokens = new ArrayList<>(Arrays.asList(s.split(C.translation.regex.delimiterPattern)));

            // Append a dummy value (#main) to the end of every
            // String so it can be used below without the need
            // to check whether the array index is out of bounds.
            tokens.add(C.translation.defaultValue.object);

            // tokens.get(i):
            //   #obj: "obj" is what will be added to the
            //       projection -> value Map
            //   @list: "list" will be added as a field into
            //       the projection -> value Map.
            int j = 1;

            // The name index and the field index always differ by one. Only the token after the
            // field decides which group owns it; tokens further along are not used. For example,
            // "name#user#x" adds "name" to "user" only.
            if(tokens.get(0).isEmpty()) {
                // Only where split leaves a leading empty token
                // (before Java 8) is the name one index further.
                j++;
            }

            // The name token loses its first character in appendProjMap. The field token keeps its
            // prefix, because convertJSONObject uses that prefix to tell arrays and objects from
            // plain values.
            appendProjMap(j, j - 1, tokens, tempProjMap);
        }

        // Attaches the global fields to the main list and the main
        // object so the code and errors from the web services can
        // be properly passed on.
        String mainObjName = C.translation.defaultValue.objectName;
        String mainListName = C.translation.defaultValue.listName;

        // The "main" group is always created, so convertJSONObject(jsObj) always finds a
        // projection for it.
        List<String> mainObj = tempProjMap.get(mainObjName);

        if(mainObj == null) {
            mainObj = new ArrayList<>();
        }

        // Every translator reads code and error from the top object. If the projection already
        // lists them, they are added a second time.
        mainObj.add(C.translation.common.code);
        mainObj.add(C.translation.common.error);

        // The more flag and the list's own code and error fields are only added when a list marker
        // was seen.
        if(isList) {
            mainObj.add(C.translation.common.more);
            List<String> mainList = tempProjMap.get(mainListName);

            if(mainList == null) {
                mainList = new ArrayList<>();
            }

            mainList.add(C.translation.common.code);
            mainList.add(C.translation.common.error);

            // These are put back into the map because the lists may have been newly created above.
            tempProjMap.put(mainListName, mainList);
        }

        tempProjMap.put(mainObjName, mainObj);

        for(Map.Entry<String, List<String>> entry : tempProjMap.entrySet()) {
            // toArray with a zero-length array allocates a new array of the list's size.
            projMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
    }

    /**
     * Helper method for {@link #splitProjections()}. Appends the token
     * at <i>fldPtr</i> to the list in tempMap stored under the name
     * found at <i>namePtr</i> (without its prefix).
     *
     * @param namePtr The index of the field name in the token array.
     * @param fldPtr  The index of the field within the array or
     *                object.
     * @param tokens  The String token array.
     * @param tempMap Map to append new projection entry to.
     */
    private void appendProjMap(int namePtr, int fldPtr,
                               List<String> tokens,
                               Map<String, List<String>> tempMap) {
        // The first character is the @ or # prefix, so "#user" is stored under "user".
        String arrName = tokens.get(namePtr).substring(1);
        List<String> list = tempMap.get(arrName);

        if(list == null) {
            list = new ArrayList<>();
        }

        list.add(tokens.get(fldPtr));
        tempMap.put(arrName, list);
    }

    /**
     * Parses the given JSON string body definition string starting
     * at the top level. If there is a JSON array at the top level
     * [], the translator will treat this body definition as a list
     * of MultiMap. The items in this array must be objects
     * (curly braces).
     * <p/>
     * Otherwise, it will be treated as a single JSON Object.
     * <p/>
     * <b>Possible Formatting Rules</b>
     * <dl><dt>Key field type formatting: </dt>
     * <dd>Type-prefixing a key field name means that the key field
     * value must be of the declared type. When the declared
     * type-prefix does not equal the actual type of the given key
     * field, the type-check will be skipped, and the value will be
     * put as String by default. The following table shows which
     * formatted JSONTranslator projections are allowed.</dd>
     * <dd><dt>"value"</dt>
     * <dd>String type. Stored using
     * <code>MultiMap#putString(String, String)</code>.</dd>
     * <dd><dt>"i:value"</dt>
     * <dd>Integer type.</dd>
     * <dd><dt>"b:value"</dt>
     * <dd>Boolean type. "yes" means True, and "no" means False;
     * other values are read as JSON booleans.</dd>
     * <dd><dt>"d:value"</dt>
     * <dd>Double type. Will attempt to convert value into Double.</dd>
     * <dd><dt>"l:value"</dt>
     * <dd>Long type. Will attempt to convert value into Long.</dd>
     * </dl>
     * <p/>
     * <p/>
     * </dd></dl>
     *
     * @param body                  The JSON String returned from a
     *                              web service call.
     * @return A Map, either attached with a List of Maps as the
     * value at C.translation.defaultValue.resultList, or of pure
     * string projection key to string value mapping depending on
     * the response JSON body definition. See the comments above for
     * the formatting rules.
     * @throws JSONException If the body string cannot be parsed.
     */
    public MultiMap parseJSONString(String body)
            throws JSONException {
        MultiMap map = new MultiMap();

        // The shape is decided by whichever bracket comes first in the raw text. For example,
        // "{\"a\":[1]}" has '{' at 0 and '[' at 5, so it is parsed as an object. A body with
        // neither bracket goes to the JSONObject branch and throws JSONException.
        int sqBrcktIdx = body.indexOf('[');
        int curlBrcktIdx = body.indexOf('{');

        boolean sqFound = (sqBrcktIdx != -1);
        boolean curlFound = (curlBrcktIdx != -1);
        boolean sqFirst = (sqFound && (!curlFound || sqBrcktIdx < curlBrcktIdx));

        if(sqFirst) {
            // See if there is a square bracket first in the body string,
            // which indicates that the outermost object in the body string
            // is a list and not a single object. (The definition returned
            // from the web service is a simple JSON array []).
            JSONArray jsArray = new JSONArray(body);
            List<MultiMap> resultList = convertJSONArray(jsArray);

            // If no array element produced data, convertJSONArray returns null and the result list
            // key is left out of the map.
            if(resultList != null && resultList.size() > 0) {
                map.putList(C.translation.defaultValue.resultList, resultList);
            }
        } else {
            JSONObject jsObj = new JSONObject(body);

            if(asList) {
                // Add the data to the List at default value
                MultiMap data = convertJSONObject(jsObj, C.translation.defaultValue.listName);
                if(data == null) {
                    data = new MultiMap();
                }
                int code = data.getInt(C.translation.common.codeName);
                // The code belongs to the response rather than the item, so it is moved from the
                // item to the outer map.
                data.remove(C.translation.common.codeName);

                List<MultiMap> dataList = new ArrayList<>();
                dataList.add(data);

                // Put {code, resultList} in the final map
                map.putInt(C.translation.common.codeName, code);
                map.putList(C.translation.defaultValue.resultList, dataList);
                // A single wrapped object is the whole list, so there is never a further page.
                map.putBoolean(C.translation.common.moreName, false);
            } else {
                // As usual, parse the JSON body using normal methods
                map = convertJSONObject(jsObj);
            }
        }

        return map;
    }

    /**
     * Simple method for parsing a simple JSON string into a MultiMap
     * with raw Java Object values. Returns null if the JSON string
     * cannot be parsed.
     * <p/>
     * A simple JSON string does not follow the Zalvavik API
     * projection and cannot start with a "[". This method does not
     * do a type check and simply puts the JSON Object raw into the
     * Map.
     * <p/>
     * <u>Warning</u>: No disallowed character checks are made. Make
     * sure that all keys in the JSON (including keys in nested
     * values) do not contain any special characters or the parser
     * will get confused.
     *
     * @param body The simple JSON string.
     * @return a MultiMap with raw Map.
     */
    public static MultiMap parseSimpleJSONString(String body) {
        JSONObject jsObj;
        MultiMap map;

        try {
            jsObj = new JSONObject(body);
            map = convertSimpleJSONObject(jsObj);
        } catch(JSONException e) {
            // Errors are reported through App.resolveException and the method returns null instead
            // of throwing.
            App.resolveException(new TranslateException(e));
            map = null;
        }

        return map;
    }

    /**
     * Converts the given JSONObject into a MultiMap object.
     *
     * @param jsObj The JSONObject object to convert.
     * @return A MultiMap conversion from the JSONObject
     * object.
     */
    public static MultiMap convertSimpleJSONObject(JSONObject jsObj) {
        MultiMap map;

        // A null input gives a null result.
        if(jsObj == null) {
            map = null;
        } else {
            map = new MultiMap();
            Iterator<String> keys = jsObj.keys();

            try {
                // Loops through all key values in the JSON object
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object val = jsObj.get(key);

                    // FOR MAP VALUES:
                    if(val instanceof JSONObject) {
                        // Extract the new map from the JSON object value and put the
                        // MultiMap into the map
                        MultiMap subMap = convertSimpleJSONObject((JSONObject) val);
                        // Nested objects are converted recursively, so nested maps also hold raw
                        // values.
                        map.put(key, subMap);

                        // FOR ARRAY VALUES:
                    } else if(val instanceof JSONArray) {
                        // Warns that arrays are not supported for this
                        // method.
                        App.resolveException(new TranslateException("JSONArray not supported in this method"));

                        // Arrays are dropped, and one error is reported for each array found.
                        continue;

                        // FOR BASIC VALUES:
                    } else {
                        // Values are stored as org.json returns them, including JSONObject.NULL
                        // for JSON null.
                        map.put(key, val);
                    }
                }
            } catch(JSONException e) {
                App.resolveException(new TranslateException(e));
                // Any read failure discards the whole map, not just the failing key.
                map = null;
            }
        }

        return map;
    }


    /**
     * Converts the given JSONArray into a List of MultiMap
     * objects. The default value "main" will be assumed.
     * See {@link #convertJSONArray(JSONArray, String)}
     *
     * @param jsArray The JSONArray array to convert.
     * @return A List of MultiMap conversions from the JSON
     * Array.
     * @see #convertJSONArray(JSONArray, String)
     */
    private List<MultiMap> convertJSONArray(JSONArray jsArray) {
        return convertJSONArray(jsArray, C.translation.defaultValue.objectName);
    }


    /**
     * Converts the given JSONArray into a List of MultiMap
     * objects.
     *
     * @param jsArray The JSONArray array to convert.
     * @param objName projection name to use.
     * @return A List of MultiMap conversions from the JSON
     * Array, or null if the list would be empty.
     * @see #convertJSONObject(JSONObject, String)
     */
    private List<MultiMap> convertJSONArray(JSONArray jsArray, String objName) {
        List<MultiMap> list = new ArrayList<>();

        // Elements that are not objects, or that yield nothing under the projection, are left out.
        // Output indices may therefore not match input indices.
        for(int i = 0; i < jsArray.length(); i++) {
            try {
                JSONObject jsObj = jsArray.getJSONObject(i);
                MultiMap map = convertJSONObject(jsObj, objName);

                if(map != null) {
                    list.add(map);
                }
            } catch(JSONException ignore) {
                // Elements that are not objects are skipped.
            }
        }

        // An empty result is turned into null so callers leave the key out rather than store an
        // empty list.
        if(list.isEmpty()) {
            list = null;
        }

        return list;
    }

    /**
     * Converts the given JSONObject into a MultiMap object.
     * The default value "main" will be assumed.
     * See {@link #convertJSONObject(JSONObject, String)}
     *
     * @param jsObj The JSONObject object to convert.
     * @return A MultiMap conversion from the JSONObject
     * object.
     * @see #convertJSONObject(JSONObject, String)
     */
    private MultiMap convertJSONObject(JSONObject jsObj) {
        return convertJSONObject(jsObj, C.translation.defaultValue.objectName);
    }

    /**
     * Converts the given JSONObject with the given object name
     * into a MultiMap object. The object name named
     * "main" will indicate that this JSONObject
     * is the top definition object. Non-"main" object names
     * indicate that the object was extracted from a higher-level
     * JSONObject.
     * <p/>
     * <u>Warning</u>: No disallowed character checks are made. Make
     * sure that all keys in the JSON (including keys in nested
     * values) do not contain any special characters or the parser
     * will get confused.
     *
     * @param objName The name of the object.
     * @param jsObj   The JSONObject object to convert.
     * @return A MultiMap conversion from the JSONObject
     * object, or null if nothing was extracted.
     * @see #convertJSONArray(JSONArray)
     */
    private MultiMap convertJSONObject(JSONObject jsObj, String objName) {
        MultiMap map = new MultiMap();
        // objName must be a key in projMap. "main" always is; nested names exist only if the
        // projection declared fields for them.
        String[] proj = projMap.get(objName);

        for(String key : proj) {
            // The first character is dropped. This only matters for @ and # keys; plain keys are
            // passed on whole.
            String keyName = key.substring(1);

            // FOR ARRAY VALUES:
            if(key.startsWith(C.translation.delimiter.list)) {
                JSONArray subArray = null;
                List<MultiMap> subList = null;

                try {
                    // A missing key, or one that is not an array, leaves subArray null, so the key
                    // is simply left out.
                    subArray = jsObj.getJSONArray(keyName);
                } catch(JSONException ignore) {
                }

                if(subArray != null) {
                    // Array elements are read with the projection group named after the array key.
                    subList = convertJSONArray(subArray, keyName);
                }

                if(subList != null) {
                    map.putList(keyName, subList);
                }

                // FOR MAP VALUES:
            } else if(key.startsWith(C.translation.delimiter.object)) {
                JSONObject subObj = null;
                MultiMap subMap = null;

                try {
                    subObj = jsObj.getJSONObject(keyName);
                } catch(JSONException ignore) {
                }

                if(subObj != null) {
                    subMap = convertJSONObject(subObj, keyName);
                }

                if(subMap != null) {
                    map.putMap(keyName, subMap);
                }

                // FOR BASIC VALUES
            } else {
                putObjectInMap(map, key, jsObj);
            }
        }

        // An empty map becomes null, so parents omit this key instead of storing an empty map.
        if(map.isEmpty()) {
            map = null;
        }

        return map;
    }

    /**
     * Helper method to put the value specified by key in the object
     * into the map. Does type checking to see what type the value
     * should be put into the MultiMap as.
     *
     * @param map   The MultiMap to put to.
     * @param key   The key, possibly prefixed with type.
     * @param jsObj The JSONObject to get the value string chunk
     *              from.
     */
    private void putObjectInMap(MultiMap map, String key, JSONObject jsObj) {
        // The type is the part before the first colon and the name is the part after the last
        // colon. For example, "i:score" gives type "i" and name "score". Without a colon, both are
        // the whole key, so a plain field named exactly b, i, d or l is read as that type.
        String[] s = key.split(C.translation.delimiter.type);
        String keyName = s[s.length - 1];
        String keyType = s[0];

        // Absent keys and JSON nulls put nothing into the map.
        if(jsObj.has(keyName) && !jsObj.isNull(keyName)) {
            Object val = null;

            try {
                if(keyType.equals(C.translation.typeIdentifier.booleanType)) {
                    String boolValue = jsObj.getString(keyName);

                    // The strings "yes" and "no" are mapped to booleans before trying a real JSON
                    // boolean.
                    if(boolValue.equals("yes")) {
                        map.putBoolean(keyName, true);
                    } else if(boolValue.equals("no")) {
                        map.putBoolean(keyName, false);
                    } else {
                        val = jsObj.getBoolean(keyName);
                        map.putBoolean(keyName, (Boolean) val);
                    }
                } else if(keyType.equals(C.translation.typeIdentifier.intType)) {
                    val = jsObj.getInt(keyName);
                    map.putInt(keyName, (Integer) val);
                } else if(keyType.equals(C.translation.typeIdentifier.doubleType)) {
                    val = jsObj.getDouble(keyName);
                    map.putDouble(keyName, (Double) val);
                } else if(keyType.equals(C.translation.typeIdentifier.longType)) {
                    val = jsObj.getLong(keyName);
                    map.putLong(keyName, (Long) val);
                } else {
                    val = jsObj.getString(keyName);
                    map.putString(keyName, (String) val);
                }
            } catch(JSONException e) {
                // A value that does not match its declared type falls back to being stored as its
                // string form.
                try {
                    val = jsObj.getString(keyName);
                } catch(JSONException f) {
                    App.resolveException(new TranslateException(C.exception.translate.type.JSON, f));
                }

                map.putString(keyName, (String) val);
            }
        }
    }


    /**
     * Overloads are chosen by the static type at compile time. A Map or Collection held in an
     * Object variable comes here and uses plain toString().
     */
    public static String writeJSON(Object o) throws JSONException {
        return o.toString();
    }

    public static <E> String writeJSON(Collection<E> c) throws JSONException {
        return writeJSONArray(c).toString();
    }

    public static <K, V> String writeJSON(Map<K, V> m) throws JSONException {
        return writeJSONObject(m).toString();
    }

    /**
     * Converts a Collection into a JSONArray object.
     *
     * @param c The collection to convert.
     * @param <E> The type of object the Collection holds.
     */
    public static <E> JSONArray writeJSONArray(Collection<E> c) throws JSONException {
        JSONArray arr;
        Iterator<E> collIter;

        // A null input gives null, not an empty array.
        if(c == null) {
            arr = null;
        } else {
            arr = new JSONArray();

            collIter = c.iterator();

            while(collIter.hasNext()) {
                E ent = collIter.next();

                if(ent instanceof Collection) {
                    arr.put(JSONTranslator.writeJSONArray((Collection) ent));
                } else if(ent instanceof Map) {
                    arr.put(JSONTranslator.writeJSONObject((Map) ent));
                } else if(ent != null) {
                    // Null elements are skipped, so later elements shift down one index.
                    arr.put(ent);
                }
            }
        }

        return arr;
    }

    /**
     * Converts a Map into a JSONObject object.
     *
     * @param m The map to convert.
     * @param <K> The type of Object used for the keys.
     * @param <V> The type of Object used for the values.
     */
    public static <K, V> JSONObject writeJSONObject(Map<K, V> m) throws JSONException {
        JSONObject obj;

        if(m == null) {
            obj = null;
        } else {
            // Keys are written with toString().
            obj = new JSONObject();

            Set<Map.Entry<K, V>> entries = m.entrySet();

            for(Map.Entry<K, V> entry : entries) {
                K key = entry.getKey();
                V value = entry.getValue();

                String keyString = key.toString();

                if(value instanceof Collection) {
                    obj.put(keyString, JSONTranslator.writeJSONArray((Collection) value));
                } else if(value instanceof Map) {
                    obj.put(keyString, JSONTranslator.writeJSONObject((Map) value));
                } else if(value != null) {
                    // Plain values are stored as strings, so 5 is written as "5". Null values
                    // leave the key out.
                    obj.put(keyString, value.toString());
                }
            }
        }

        return obj;
    }
}
