package com.dorrenix.minifc.miniawt;

import unnamed.LongList;

/** The queue of input events, each packed into a long, oldest first. */
final class EventQueue {

	private LongList events = new LongList(32, 50);

	/** Packs type and subtype above the 32 data bits; the type is never 0, so neither is an event. */
	static long create(int type, int subtype, int data) {
		// Example: type 2, subtype 1 and data 0x00640032 give 0x0000020100640032.
		return ((long) type << 40) | ((long) (subtype & 0xFF) << 32) | (data & 0xFFFFFFFFL);
	}

	synchronized void post(long event) {
		events.add(event);
	}

	/** Answers the oldest event and removes it, or 0 when the queue is empty. */
	synchronized long next() {
		if (events.count == 0) {
			return 0;
		}
		long[] data = events.data;
		int first = events.offset;
		long event = data[first];
		// The rest move down one slot, so the oldest event always sits at offset.
		System.arraycopy(data, first + 1, data, first, --events.count);
		return event;
	}

	synchronized void clear() {
		events.clear();
	}
}
