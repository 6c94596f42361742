/*
 * Pair with no setters; DbUtil's key-value queries return one per row.
 */
package com.ralnelix.platform.common;

/**
 * 键值对
 */
public class KeyValue<K, V> {
	private K key;
	private V value;

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
