package textComponent.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock: the writer may take the write lock again and may read while it
 * holds it.
 */
public class ReadWriteLock {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void readLock() {
		lock.readLock().lock();
	}

	public void readUnlock() {
		lock.readLock().unlock();
	}

	public void writeLock() {
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		lock.writeLock().unlock();
	}
}
