package com.selsavio.cordage.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An unbounded first-in first-out queue that threads can wait on. Its elements are kept in an
 * array that grows and shrinks with it rather than in one node object per element. Besides taking
 * the head, a consumer may wait for the head and look at it without taking it
 * ({@link #peekWait()}). Null elements are not allowed.
 */
public class MemoryEfficientLinkedBlockingQueue<E> extends AbstractQueue<E> {

	@NotNull
	private ArrayDeque<E> elements = new ArrayDeque<E>();
	/** The most elements held since the array was last made, to shrink it once the queue drains. */
	private int highWater;

	@Override
	public synchronized boolean offer(@NotNull E e) {
		// The check keeps a null return from poll and peek meaning only that the queue is empty.
		if (e == null) {
			throw new NullPointerException("Null elements are not allowed.");
		}
		elements.addLast(e);
		highWater = Math.max(highWater, elements.size());
		// notifyAll wakes take and peekWait callers alike. notify could wake only a peekWait
		// caller, which leaves the element while a taker keeps waiting.
		notifyAll();
		return true;
	}

	/** Adds e at the tail; the queue is unbounded, so this never waits. */
	public void put(@NotNull E e) throws InterruptedException {
		offer(e);
	}

	@Override
	@Nullable
	public synchronized E poll() {
		E e = elements.pollFirst();
		shrinkIfDrained();
		return e;
	}

	@Override
	@Nullable
	public synchronized E peek() {
		return elements.peekFirst();
	}

	/** Waits until the queue holds an element and takes the head. */
	@NotNull
	public synchronized E take() throws InterruptedException {
		// The loop guards against spurious wakeups and against another taker getting the element
		// first.
		while (elements.isEmpty()) {
			wait();
		}
		E e = elements.pollFirst();
		shrinkIfDrained();
		return e;
	}

	/** Waits until the queue holds an element and returns the head without taking it. */
	@NotNull
	public synchronized E peekWait() throws InterruptedException {
		while (elements.isEmpty()) {
			wait();
		}
		return elements.peekFirst();
	}

	@Override
	public synchronized boolean remove(Object o) {
		boolean removed = elements.remove(o);
		shrinkIfDrained();
		return removed;
	}

	@Override
	public synchronized void clear() {
		elements.clear();
		shrinkIfDrained();
	}

	@Override
	public synchronized boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public synchronized int size() {
		return elements.size();
	}

	/** Iterates over a copy of the elements held when it was made. */
	@Override
	@NotNull
	public synchronized Iterator<E> iterator() {
		// The copy is made under the lock, so iterating needs no lock and never throws
		// ConcurrentModificationException.
		final Iterator<E> copy = new ArrayList<E>(elements).iterator();
		return new Iterator<E>() {
			private E last;

			@Override
			public boolean hasNext() {
				return copy.hasNext();
			}

			@Override
			public E next() {
				last = copy.next();
				return last;
			}

			@Override
			public void remove() {
				copy.remove();
				// This removes from the live queue the first element equal to the one last
				// returned.
				MemoryEfficientLinkedBlockingQueue.this.remove(last);
			}
		};
	}

	/** Lets go of a large array once the queue is empty again. */
	private void shrinkIfDrained() {
		// An ArrayDeque never shrinks its array, so a queue that has held more than 64 elements
		// gets a fresh one once it is empty.
		if (elements.isEmpty() && highWater > 64) {
			elements = new ArrayDeque<E>();
			highWater = 0;
		}
	}
}
