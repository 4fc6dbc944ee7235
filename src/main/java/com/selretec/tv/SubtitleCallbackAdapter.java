package com.selretec.tv;

class SubtitleCallbackAdapter implements Controller.PlayersSubTitleCallback {
    final IPlayer player;

    SubtitleCallbackAdapter(IPlayer instance) {
        this.player = instance;
    }

    /**
     * Standards 0, 3 and 6 receive caption records; other standards receive the buffer as text.
     */
    @Override
    public void subtitleCallback(byte[] buffer, int bufferLength) {
        if (VersionInfo.getStandard() != 0 && VersionInfo.getStandard() != 3 && VersionInfo.getStandard() != 6) {
            FCI_TV.SubtitleNotifyMessage(new String(buffer));
        } else {
            int index = 0;
            // The info array is reused for every record in the buffer.
            int[] info = new int[18];
            int length = bufferLength;

            // Each record is a 4-byte little-endian size, then size data bytes, a newSession byte,
            // an endSession byte, and 18 little-endian 32-bit info words. For example, size 100
            // takes 4 + 100 + 2 + 72 = 178 bytes.
            while (length > 4) {
                int size = buffer[index] & 0x000000FF;
                size |= (buffer[(index + 1)] << 8) & 0x0000FF00;
                size |= (buffer[(index + 2)] << 16) & 0x00FF0000;
                size |= (buffer[(index + 3)] << 24) & 0xFF000000;

                index += 4;
                length -= 4;
                if (size >= 0 && length >= size + 74) {
                    byte[] dataUnit = new byte[size];
                    if (0 <= size) {
                        System.arraycopy(buffer, index, dataUnit, 0, size);
                        index += size;
                        byte newSession = buffer[(index++)];
                        byte endSession = buffer[(index++)];

                        length -= size;
                        length -= 2;

                        if (length >= 72) {
                            for (int i = 0; i < 18; i++) {
                                int value = buffer[(i * 4 + index)] & 0x000000FF;
                                value |= (buffer[(i * 4 + index + 1)] << 8) & 0x0000FF00;
                                value |= (buffer[(i * 4 + index + 2)] << 16) & 0x00FF0000;
                                value |= (buffer[(i * 4 + index + 3)] << 24) & 0xFF000000;
                                info[i] = value;
                            }
                            index += 72;
                            length -= 72;
                            FCI_TV.SubtitleNotifyMessageDirect(dataUnit, dataUnit.length, newSession, endSession, info);
                        }
                    }
                }
            }
        }
    }
}
