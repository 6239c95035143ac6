// Stand-in for the backend platform's YFCIterable (outside code not served by any registry).
package com.pelmevel.yfc.core;

import java.util.Iterator;
import java.util.List;

/**
 * Walks a fixed list once, usable both as an iterator and in a for-each loop.
 */
public class YFCIterable<T> implements Iterator<T>, Iterable<T> {

	private final Iterator<T> it;

	public YFCIterable(List<T> items) {
		this.it = items.iterator();
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public T next() {
		return it.next();
	}

	public Iterator<T> iterator() {
		return this;
	}
}
