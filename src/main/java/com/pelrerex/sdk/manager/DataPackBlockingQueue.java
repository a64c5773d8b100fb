package com.pelrerex.sdk.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies waiting for their senders. A sender registers its key with addSendPack before the
 * request goes out, the receiving side offers each reply under its key, and the sender polls
 * peek until its reply is there.
 * <p>
 * The two sides name the same key in different types: the sender an int message id, the
 * receiver the frame's short or byte sequence. Numeric keys are therefore compared by their int
 * value, so (short) 5, (byte) 5 and 5 meet.
 */
public class DataPackBlockingQueue<T> {

	/**
	 * A registered key maps to null until its reply arrives.
	 */
	private final Map<Object, T> mPacks = new HashMap<Object, T>();

	public synchronized void addSendPack(Object key) {
		mPacks.put(toKey(key), null);
	}

	/**
	 * Keeps the reply only when a sender registered its key; replies nobody waits for are dropped.
	 */
	public synchronized boolean offer(T item, Object key) {
		Object k = toKey(key);
		if (item == null || !mPacks.containsKey(k)) {
			return false;
		}
		mPacks.put(k, item);
		return true;
	}

	/**
	 * Returns the reply for the key, or null while it has not arrived. A returned reply is taken
	 * out together with its key.
	 */
	public synchronized T peek(Object key) {
		Object k = toKey(key);
		T item = mPacks.get(k);
		if (item != null) {
			mPacks.remove(k);
		}
		return item;
	}

	private static Object toKey(Object key) {
		if (key instanceof Number) {
			return ((Number) key).intValue();
		}
		return key;
	}
}
