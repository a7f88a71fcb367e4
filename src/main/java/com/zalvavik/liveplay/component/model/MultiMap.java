/*
 * Wraps a HashMap from String keys to loosely typed values. Its typed getters fall back to false,
 * 0, 0.0 or null when a key is missing or holds another class, and its typed putters box
 * primitives. Nested MultiMaps and lists of them can be stored to build a tree, and the static
 * factories reuse an existing MultiMap or copy a plain HashMap into a new one.
 */
package com.zalvavik.liveplay.component.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MultiMap extends HashMap<String, Object> {
	
	public MultiMap() {
		super();
	}
	
	public MultiMap(HashMap<String, Object> aMap) {
		super(aMap);
	}
	
	/**
	 * Anything that is not a HashMap, including null, gives null.
	 */
	public static MultiMap getMultiMapFromSerializable(Serializable map) {
		return (map instanceof HashMap) ? getMultiMapFromHashMap((HashMap<String, Object>)map) : null;
	}
	
	@SuppressWarnings("unchecked")
	public static MultiMap getMultiMapFromHashMap(HashMap<String, Object> map) {
		// An input that already is a MultiMap is returned as the same instance, so writes through
		// the result reach the caller's map; a plain HashMap is copied, so later writes stay
		// separate.
		return (map instanceof MultiMap) ? (MultiMap)map : new MultiMap(map);
	}
	
	public boolean getBoolean(String key) {
		Object value = super.get(key);
		return ((value instanceof Boolean) ? (Boolean)value : false);
	}
	
	public int getInt(String key) {
		Object value = super.get(key);
		return ((value instanceof Integer) ? (Integer)value : 0);
	}
	
	public double getDouble(String key) {
		Object value = super.get(key);
		return ((value instanceof Double) ? (Double)value : 0.0);
	}
	
	public long getLong(String key) {
        Object value = super.get(key);
        // An Integer is widened to long, so a value stored with putInt can be read here, while
        // getInt does not accept a Long.
        return (value instanceof Long) ? (Long)value : ((value instanceof Integer) ? (Integer)value : 0);
	}
	
	public String getString(String key) {
		return getString(key, false);
	}
	
	public String getString(String key, boolean emptyString) {
		Object value = super.get(key);
		// Any non-null value goes through toString, so a stored Integer 5 reads as "5"; a missing
		// or null value gives "" only when emptyString is true.
		return (value != null) ? value.toString() : emptyString ? "" : null;
	}
	
	public MultiMap getMap(String key) {
		Object value = super.get(key);
		// Only a MultiMap is returned; a plain HashMap under the key gives null.
		return (MultiMap)((value instanceof MultiMap) ? value : null);
	}
	
	@SuppressWarnings("unchecked")
	public List<MultiMap> getList(String key) {
		Object value = super.get(key);
		// Only the List type is checked; each element is cast to MultiMap when the caller reads
		// it.
		return (List<MultiMap>)((value instanceof List) ? value : null);
	}
	
	public Object putBoolean(String key, boolean value) {
		return super.put(key, Boolean.valueOf(value));
	}
	
	public Object putInt(String key, int value) {
		return super.put(key, Integer.valueOf(value));
	}
	
	public Object putDouble(String key, double value) {
		return super.put(key, Double.valueOf(value));
	}
	
	public Object putLong(String key, long value) {
        return super.put(key, Long.valueOf(value));
	}
	
	public Object putString(String key, String value) {
		return putString(key, value, false);
	}
	
	public Object putString(String key, String value, boolean allowEmptyString) {
		// A null value, or an empty string unless allowEmptyString is set, leaves any existing
		// entry in place and returns null.
		return ((value != null) && (allowEmptyString || !value.equals(""))) ? super.put(key, value) : null;
	}
	
	public Object putMap(String key, MultiMap value) {
		return super.put(key, value);
	}
	
	public Object putList(String key, List<MultiMap> value) {
		return super.put(key, value);
	}
	
	public boolean isNull(String key) {
		// True both for a missing key and for a key mapped to null.
		return (super.get(key) == null);
	}
}
