/*
 * An int view of a reader-backed table that keeps each value's low 32 bits.
 */
package com.lanteza.util;

import java.io.IOException;

public class FastIntBuffer extends FastBuffer implements IFastIntBuffer {
	public int get(int index) throws IOException {
		return (int)value(index);
	}
}
