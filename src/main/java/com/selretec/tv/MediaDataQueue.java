/*
 * A fixed ring of capacity + 1 preallocated MediaPacket slots guarded by a single-permit
 * Semaphore. enqueue copies data into the slot at tail, while peek and dequeue return the slot
 * object at head without copying, so a returned packet is the queue's own slot and a later enqueue
 * into it replaces its contents. size reads head and tail without taking the semaphore.
 */
package com.selretec.tv;

import java.util.concurrent.Semaphore;

class MediaDataQueue {
	private static String TAG = "MediaDataQ";

	private MediaPacket packets[] = null;
	private int capacity;
	private int arraySize;
	private int head; // buffer head
	private int tail; // buffer tail

	private int mediaType;

	/**
	 * Used as a mutex, and every path that acquires it releases it before returning.
	 */
	private Semaphore lock = null;

	MediaDataQueue(int size, int type) {

		capacity = size;

		arraySize = capacity + 1; // +1 for full and empty

		packets = new MediaPacket[arraySize];

		for (int i = 0; i < arraySize; i++) {
			packets[i] = new MediaPacket();
		}
		mediaType = type;
		lock = new Semaphore(1);

		head = 0;
		tail = 0;
	}

	private boolean isEmpty() {

		boolean ret = true;

		if (head != tail) {
			// The queue also counts as empty when tail has run past the end while head has wrapped
			// to slot 0.
			if ((tail == arraySize) && (head == 0)) {
				Logger.logMwDebug(TAG, "isEmpty is true =" + head + "  rear = " + tail + " maxSize " + arraySize);
			} else {
				ret = false;
			}
		}
		return ret;
	}
	private boolean isFull() {
		boolean ret = false;
		if (head < tail) {
			if ((tail - head) == capacity) {
				ret = true;
				Logger.logMwDebug("test", " front < rear  front =" + head + "  rear = " + tail);
			} else {
				return ret;
			}
		} else if ((tail + 1) == head) {
			ret = true;
			Logger.logError(TAG, " (rear + 1) == front =" + head + "  rear = " + tail + " type =" + mediaType);
		}
		return ret;
	}
	
	private void acquireLock() throws InterruptedException {

		lock.acquire();
	}

	private void releaseLock() {
		lock.release();
	}

	/**
	 * Returns 1 when the packet is stored. When the queue is full it discards every queued packet,
	 * resets both indices and returns 0 without storing the new data.
	 */
	int enqueue(byte[] data, int size, long timestampUs) throws InterruptedException {
		int position = 0;

		acquireLock();
		if (isFull()) {
			Logger.logError(TAG, "MediaBuffer Full reset buffer  type = " + mediaType);
			head = 0;
			tail = 0;
			for (int i = 0; i < arraySize; i++) {
				if (packets[i].data != null) {
					packets[i].data = null;
				}
			}
			position = 0;
			releaseLock();
		} else {
			// When tail has run past the last slot, the packet goes to slot 0 and tail becomes 1.
			// For example, with capacity 3, tail 4 stores at slot 0.
			if (tail == arraySize) {

				Logger.logMwDebug("test", " enqueue  reset -----------------> " + tail);
				tail = 1;
			} else {
				position = tail;
				tail++;
			}
			Logger.logMwDebug("test", " enqueue position = " + position + " rear = " + tail + "  timeStamp =  " + timestampUs);

			packets[position].fill(data, size, timestampUs);
			releaseLock();
			position = 1;

		}

		return position;
	}

	/**
	 * Returns the head slot without advancing head, or null when the queue is empty.
	 */
	MediaPacket peek() throws InterruptedException {

		MediaPacket data = null;

		acquireLock();
		if (isEmpty()) {
			Logger.logMwDebug(TAG, "MediaBuffer Empty video=1 audio=2 subtitle=3  type = " + mediaType);
			releaseLock();
			data = null;
		} else {
			data = packets[head];
			releaseLock();
		}
		return data;
	}

	MediaPacket dequeue() throws InterruptedException {
		MediaPacket data = null;

		acquireLock();
		int position = head;

		if (isEmpty()) {
			releaseLock();
			data = null;
		} else {
			// head wraps to 0 after index capacity, which is the last slot.
			if (head == capacity) {
				Logger.logMwDebug("test", " dequeue  reset -----------------> position = " + position + " front = " + head);
				head = 0;
			} else {
				head++;
			}
			data = packets[position];
			releaseLock();
		}
		return data;
	}

	int size() {
		int count = 0;
		if (head <= tail) {
			// Tail past the end with head on slot 0 is the empty queue.
			count = (tail - head) % arraySize;
		} else {
			// For example, with arraySize 4, head 3 and tail 1 give 4 - 3 + 1 = 2.
			count = arraySize - head + tail;
		}

		return count;
	}

	/**
	 * Drops the payload references so the arrays can be collected, while the slot objects
	 * themselves are kept for reuse.
	 */
	void clear() throws InterruptedException {
		acquireLock();

		head = 0;
		tail = 0;
		for (int i = 0; i < arraySize; i++) {
			if (packets[i].data != null) {
				packets[i].data = null;
			}
		}
		releaseLock();
	}
}
