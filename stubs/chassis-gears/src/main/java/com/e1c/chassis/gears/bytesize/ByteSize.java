// Stand-in for the outside module com.e1c.chassis.gears, which no registry serves: a small working replacement (see README.md).
package com.e1c.chassis.gears.bytesize;

/**
 * An amount of bytes.
 */
public final class ByteSize {

	private final long bytes;

	private ByteSize(long bytes) {
		this.bytes = bytes;
	}

	public static ByteSize ofBytes(long bytes) {
		return new ByteSize(bytes);
	}

	public Long toBytes() {
		return bytes;
	}
}
