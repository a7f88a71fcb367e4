/*
 * Feeds a spinner from an insertion-ordered map of keys to labels. Each row shows a label, and its
 * position maps to and from its key. initializeMap builds a typed key array (position to key) and
 * a HashMap (key to position) once, in the map's iteration order. getItem, getItemId and getView
 * go through those indexes, so they match the map as it stood at construction.
 */
package com.zalvavik.liveplay.component.model;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.util.ComponentUtil;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleKeyValueSpinnerAdapter<E> extends BaseAdapter {
	/**
	 * Key to row position, the reverse of keyIndex.
	 */
	protected Map<E, Integer> positionMap = new HashMap<E, Integer>();
	protected LinkedHashMap<E, String> keyValueMap;
	protected Class<E> keyClass;
	/**
	 * Created with Array.newInstance so its runtime element type is keyClass, since generic code
	 * cannot write new E[].
	 */
	protected E[] keyIndex;
	protected Context context;
	protected LayoutInflater vi;
	protected Resources res;
	/**
	 * Position given by getPositionFromId for a key that is not in the map.
	 */
	protected int defaultPosition;
	
	public SimpleKeyValueSpinnerAdapter(Context context, LinkedHashMap<E, String> keyValueMap, Class<E> keyClass, int defaultPosition) {
		this.context = context;
		this.defaultPosition = defaultPosition;
		res = context.getResources();
		vi = LayoutInflater.from(context);
		initializeMap(keyValueMap, keyClass);
	}
	
	public SimpleKeyValueSpinnerAdapter(Context context, LinkedHashMap<E, String> keyValueMap, Class<E> keyClass) {
		this(context, keyValueMap, keyClass, 0);
	}
	
	@SuppressWarnings("unchecked")
	private void initializeMap(LinkedHashMap<E, String> keyValueMap, Class<E> keyClass) {
		// Cleared first so positions from an earlier map cannot linger.
		positionMap.clear();
		this.keyValueMap = keyValueMap;
		this.keyClass = keyClass;
		if (keyValueMap == null) {
			keyIndex = null;
		} else {
			keyIndex = (E[])Array.newInstance(keyClass, keyValueMap.size());
			int i = 0;
			for (Map.Entry<E, String> entry : keyValueMap.entrySet()) {
				E key = entry.getKey();
				keyIndex[i] = key;
				positionMap.put(key, i);
				i++;
			}
		}
	}
	
	@Override
	public int getCount() {
		return (keyValueMap == null) ? 0 : keyValueMap.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions and a null map give null, not an exception.
		return ((position < 0) || (keyValueMap == null) || (position >= keyValueMap.size())) ? null : keyValueMap.get(getItemIdObj(position));
	}

	@Override
	public long getItemId(int position) {
		E key = getItemIdObj(position);
		// Numeric keys give their long value; any other key gives the code of the first character
		// of its toString, so "apple" and "avocado" both get id 97.
		return (key instanceof Number) ? ((Number)key).longValue() : key.toString().charAt(0);
	}
	
	public E getItemIdObj(int position) {
		return (keyIndex != null) ? keyIndex[position] : null;
	}
	
	public int getPositionFromId(E id) {
		// Example: with keys inserted as 10, 20, 30, id 20 gives 1 and id 99 gives
		// defaultPosition.
		return positionMap.containsKey(id) ? positionMap.get(id).intValue() : defaultPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Without data no view is built and null is returned.
		if ((keyValueMap != null) && (keyIndex != null)) {
			view = convertView;
			if (view == null) {
				// A recycled convertView is reused, and only its text is replaced below.
				view = vi.inflate(R.layout.simple_spinner_dropdown_item_fixed_height, null);
			}			
			if (view != null) {
				TextView nameView = (TextView)view.findViewById(android.R.id.text1);
				// The label comes from getItem, and android.R.id.text1 must exist in the inflated
				// layout.
				ComponentUtil.setText(nameView, (String)getItem(position));
			}
		}
		return view;
	}
}
