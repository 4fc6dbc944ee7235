package com.selretec.tv;

class MediaPacket {
	public int type;
	public byte[] data = null;
	public long timestampUs;

	MediaPacket asSelf() {
		return this;
	}

	/**
	 * Stores a copy of data. Null data keeps the previous array.
	 */
	void fill(byte[] data, int type, long timestampUs) {
		this.timestampUs = timestampUs;
		this.type = type;

		if (data != null) {
			this.data = data.clone();
		}
	}
}
