package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer that starts at a given size, for downloads whose length is known ahead, and grows
 * past it when more arrives.
 */
public class ResizableByteArrayOutputStream extends ByteArrayOutputStream {

	public ResizableByteArrayOutputStream(int initialCapacity) {
		super(initialCapacity);
	}
}
