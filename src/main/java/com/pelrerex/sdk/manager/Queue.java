package com.pelrerex.sdk.manager;

import com.pelrerex.sdk.manager.socket.SocketFrame;

/**
 * Fixed-size byte window (FIFO). SocketFrame.createFrames slides it over a message to find the
 * frame end marker inside the content.
 */
public class Queue {

	private static final byte[] END = SocketFrame.FRAME_END.getBytes();

	private final byte[] mData;
	private int mHead;
	private int mSize;

	public Queue(int capacity) {
		mData = new byte[capacity];
	}

	/**
	 * Appends a byte; returns false and drops it when the window is full.
	 */
	public boolean write(byte b) {
		if (full()) {
			return false;
		}
		mData[(mHead + mSize) % mData.length] = b;
		mSize++;
		return true;
	}

	/**
	 * Removes and returns the oldest byte, or 0 when the window is empty.
	 */
	public byte read() {
		if (mSize == 0) {
			return 0;
		}
		byte b = mData[mHead];
		mHead = (mHead + 1) % mData.length;
		mSize--;
		return b;
	}

	public boolean full() {
		return mSize == mData.length;
	}

	public void clear() {
		mHead = 0;
		mSize = 0;
	}

	/**
	 * True when the window holds exactly the frame end marker "$_@-", oldest byte first.
	 */
	public boolean tryMatchEnd() {
		if (mSize != END.length) {
			return false;
		}
		for (int i = 0; i < END.length; i++) {
			if (mData[(mHead + i) % mData.length] != END[i]) {
				return false;
			}
		}
		return true;
	}
}
