/*
 * Holds one queued media unit. fill clones the bytes, and a null array leaves the earlier data in
 * place.
 */
package com.selretec.tv;

class MediaPacket {
	public int size;
	public byte[] data = null;
	public long timestampUs;

	void fill(byte[] data, int size, long timestampUs) {
		this.timestampUs = timestampUs;
		this.size = size;

		if (data != null) {
			this.data = data.clone();
		}
	}
}
