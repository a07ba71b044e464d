/*
 * Keeps ints in an array that doubles when it is full; clear only resets the count, so the grown
 * array is kept and reused.
 */
package textComponent.util;

/**
 * A growable list of ints.
 */
public class IntegerArray {

	private int[] array;

	private int size;

	public IntegerArray() {
		this(2000);
	}

	public IntegerArray(int capacity) {
		// Math.max keeps the capacity at least 1, because doubling a zero-length array in add
		// would stay zero.
		array = new int[Math.max(1, capacity)];
	}

	public void add(int num) {
		if (size == array.length) {
			int[] tmp = new int[size * 2];
			System.arraycopy(array, 0, tmp, 0, size);
			array = tmp;
		}
		array[size++] = num;
	}

	public int get(int index) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return array[index];
	}

	public int getSize() {
		return size;
	}

	public void clear() {
		size = 0;
	}
}
