/*
 * A thread-safe, unbounded blocking collection built on a singly linked chain of nodes, all
 * guarded by one ReentrantLock. Every insertion pushes a node at the head and every removal (take,
 * poll, drainTo) pops from the head, so elements come out newest first. Each offer signals the
 * notEmpty condition, and take and the timed poll wait on it while count is zero. The iterator
 * reads head and each next link under the lock one step at a time, so it walks the live chain, and
 * it removes through unlink, which matches nodes by identity.
 */
package com.welnelin.unclouded.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ChainedBlockingQueue<E> extends AbstractQueue<E>
		implements BlockingQueue<E> {

	/**
	 * Singly linked cell. item is set once when the node is pushed, and next points toward older
	 * elements.
	 */
	private static final class Node<E> {
		E item;
		Node next;

		Node(E item, Node next) {
			this.item = item;
			this.next = next;
		}
	}

	/**
	 * head and count are read and written only while holding lock, and count always equals the
	 * number of nodes reachable from head; head is null when the queue is empty.
	 */
	private Node<E> head;
	private int count;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Signalled once per offer, so one thread waiting in take or the timed poll can wake.
	 */
	private final Condition notEmpty = lock.newCondition();

	/**
	 * The caller must hold lock and have checked count > 0; on an empty queue head is null and
	 * this throws NullPointerException.
	 */
	private E dequeueHead() {
		E e = head.item;
		head = head.next;
		count--;
		return e;
	}

	@Override
	public final int size() {
		lock.lock();
		try {
			return count;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Fetches one node ahead in hasNext so repeated hasNext calls don't skip elements: nextNode
	 * caches the pending node and cursor the one after it. Links are read through getHead and
	 * nextOf under the lock, but a node popped after it was fetched can still be returned.
	 */
	final class QueueIterator implements Iterator<E> {
		Node<E> cursor, lastReturned, nextNode;

		QueueIterator() {
			cursor = getHead();
		}

		@Override
		public final boolean hasNext() {
			if (nextNode == null) {
				if ((nextNode = cursor) == null) {
					return false;
				}
				cursor = nextOf(cursor);
			}
			return true;
		}

		@Override
		public final E next() {
			if (nextNode == null && !hasNext()) {
				throw new NoSuchElementException();
			}

			lastReturned = nextNode;
			nextNode = null;
			return lastReturned.item;
		}

		@Override
		public final void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException();
			}
			// Unlinks by identity, so if that node was already taken or drained, unlink finds
			// nothing and the queue is left unchanged.
			unlink(lastReturned);
		}
	}

	@Override
	public final boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException();
		}
		lock.lock();
		try {
			// Pushing at the head gives last-in first-out order: offering a, b, c and then polling
			// three times yields c, b, a.
			head = new Node<E>(e, head);
			count++;
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Capacity is unbounded, so put and the timed offer never wait; both just delegate to the
	 * plain offer.
	 */
	@Override
	public final void put(E e) {
		offer(e);
	}

	@Override
	public final boolean offer(E e, long timeout, TimeUnit unit) {
		return offer(e);
	}

	@Override
	public final E peek() {
		lock.lock();
		try {
			return count == 0 ? null : head.item;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final E take() throws InterruptedException {
		lock.lock();
		try {
			// A loop rather than an if, because await can wake spuriously or another consumer can
			// take the element first.
			while (count == 0) {
				notEmpty.await();
			}

			return dequeueHead();

		} finally {
			lock.unlock();
		}
	}

	@Override
	public final E poll() {
		lock.lock();
		try {
			return count == 0 ? null : dequeueHead();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lock();
		try {
			while (count == 0) {
				if (nanos <= 0) {
					return null;
				}

				// awaitNanos returns the time still left, so after an early wakeup the loop waits
				// only for the remainder, and it returns null once that reaches zero or below.
				nanos = notEmpty.awaitNanos(nanos);
			}

			return dequeueHead();

		} finally {
			lock.unlock();
		}
	}

	@Override
	public final int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public final boolean contains(Object o) {
		lock.lock();
		try {
			for (Node<E> p = head; p != null; p = p.next) {
				if (o.equals(p.item)) {
					return true;
				}

			}

			return false;

		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean remove(Object o) {
		lock.lock();
		try {
			// Only the first match nearest the head is removed. trail tracks the predecessor so
			// the matched node can be bypassed.
			for (Node<E> trail = null, p = head; p != null; ) {
				Node<E> next = p.next;
				if (o.equals(p.item)) {
					if (trail == null) {
						head = next;
					} else {
						trail.next = next;
					}

					count--;
					return true;

				} else {
					trail = p;
					p = next;
				}

			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final void clear() {
		lock.lock();
		try {
			head = null;
			count = 0;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final int drainTo(Collection collection) {
		if (collection == null) {
			throw new NullPointerException();
		}
		if (collection == this) {
			throw new IllegalArgumentException();
		}
		Node<E> p;
		lock.lock();
		try {
			// The whole chain is detached under the lock and copied outside it, so producers are
			// not blocked while collection.add runs; items are added newest first.
			p = head;
			head = null;
			count = 0;
		} finally {
			lock.unlock();
		}

		int n = 0;
		for (; p != null; p = p.next) {
			collection.add(p.item);
			++n;
		}
		return n;
	}

    @Override
	public final int drainTo(Collection collection, int maxElements) {
		if (collection == null) {
			throw new NullPointerException();
		}
		if (collection == this) {
			throw new IllegalArgumentException();
		}

		int n = 0;
		E msg;

		// Each poll takes the lock separately, so producers can interleave between elements. A
		// maxElements of zero or less drains nothing.
		while (n < maxElements && (msg = poll()) != null) {
			collection.add(msg);
			++n;
		}

		return n;

	}

	@Override
	public final Iterator<E> iterator() {
		return new QueueIterator();
	}

	final Node<E> nextOf(Node<E> p) {
		lock.lock();
		try {
			return p.next;
		} finally {
			lock.unlock();
		}
	}

	final Node<E> getHead() {
		lock.lock();
		try {
			return head;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same walk as remove(Object), but it matches by reference, so equal items in other nodes are
	 * untouched. Returns false when x is no longer reachable from head.
	 */
	final boolean unlink(Node<E> x) {
		lock.lock();
		try {
			for (Node<E> trail = null, p = head; p != null; ) {
				Node<E> next = p.next;
				if (p == x) {
					if (trail == null) {
						head = next;
					} else {
						trail.next = next;
					}

					count--;
					return true;

				} else {
					trail = p;
					p = next;
				}

			}
			return false;
		} finally {
			lock.unlock();
		}
	}
}
