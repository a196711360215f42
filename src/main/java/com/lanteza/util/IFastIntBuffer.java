/*
 * Tables whose values are read as int by index.
 */
package com.lanteza.util;

import java.io.IOException;

public interface IFastIntBuffer extends IFastBuffer {
	public int get(int index) throws IOException;
}
