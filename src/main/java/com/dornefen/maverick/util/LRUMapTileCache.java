package com.dornefen.maverick.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The map and the usage list must always hold the same keys, so every change to both goes through
 * these synchronized methods.
 */
public class LRUMapTileCache extends HashMap<String, Bitmap> {

	private static final long serialVersionUID = 3345124753192560741L;
	private final int maxCacheSize;
	
	// Keys ordered by use: the most recently used at the head, the eldest at the tail
	private final LinkedList<String> list;
	
	public LRUMapTileCache(int maxSize) {
		super(maxSize);
		
		this.maxCacheSize = Math.max(0, maxSize);
		this.list = new LinkedList<String>();
	}
	
	@Override
	public synchronized void clear() {
		super.clear();
		list.clear();
	}
	
	public synchronized Bitmap put(String k, Bitmap v, int[] data) {
		// lru cache of size zero so just return null
		if(maxCacheSize == 0) return null;
		
		// first insert will also use up a slot in the lru list so
		// remove another existing element before adding
		// ensure there is room plus we don't remove an existing element
		if(!super.containsKey(k) && !list.isEmpty() && (list.size() + 1) > maxCacheSize) {
			// Evicts the tail, the least recently used key, from both the list and the map.
			Object dead_key = list.removeLast();
			super.remove(dead_key);
		}
		
		// now add this key to list
		updateKey(k, data);
		
		// finally put in actual map
		return super.put(k, v);
	}
	
	public synchronized Bitmap get(String key, int[] data) {
		
		Bitmap value = super.get(key);
		if(value != null) {
			updateKey(key, data);
		}
		return value;
	}
	
	public synchronized Bitmap remove(String key, int[] data) {
		
		// Drops the key from the list as well, so that the list and the map stay in step.
		list.remove(key);
		return super.remove(key);
	}
	
	@SuppressWarnings("unused")
	private void updateKey(String k, int[] data) {
		list.remove(k);
		list.addFirst(k);
	}
	
}
