package com.selretec.tv;

/**
 * Receiver for scan, stream, caption and broadcast events. Payload methods pass an offset and a
 * length, so their data starts at the offset, not at index 0, and ends length bytes later.
 */
interface AvSink {
        void onScanResult(int mode, byte[] data, byte A, byte B, byte C, byte D, int E, int F, int G, byte H);
        void onScanProgress(int mode, int j, int k, byte[] status);
        void onSpsReceived(byte[] data, int length);
        void onPpsReceived(byte[] data, int length);
        void onEpgUpdate(int epgType);
        void onEwsCallback(int epgType, int startTime, int endTime, int[] eventName);
        void onVideoData(byte[] data, int offset, int length, byte streamType);
        void onAudioData(byte[] data, int offset, int length, byte streamType, long pts);
        void onCaptionData(byte[] data, int offset, int length, byte A, byte B, byte C, int[] D);
        void onCaptionCount(int count);
        void onPidChanged();
        
        void onPlaybackError(int subReason);
        void onBcasReady(byte[] data, int length);
        void onBcasRemoved();
        void onVideoTypeChanged(int videoType);
        void onGingaTs(int gingaType, byte[] data);
        void onAudioConfigChanged(int channel, int sampleRate, int type, int frameSize, int audioOnly);
        void onAudioCountChanged(int count);
        void onSuperimposeData(byte[] data, int offset, int length, byte A, byte B, byte C, int[] D);
        void onProgramNotAvailable();
    }
