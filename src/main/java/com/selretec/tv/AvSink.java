/*
 * Declares the methods an implementer must provide to receive scan results and progress, SPS and
 * PPS data, EPG and EWS notices, audio, video, caption and superimpose payloads, Ginga stream
 * data, BCAS card events and audio configuration changes. Every method returns void, so results
 * reach the caller only through what the implementer does.
 */
package com.selretec.tv;

/**
 * Receiver for scan, stream, caption and broadcast events. Payload methods pass the data from index
 * 0 with its size in bytes.
 */
interface AvSink {
        /**
         * Each error and range flag arrives as a single byte, next to int fields for the service
         * and video type.
         */
        void onScanResult(int totalNumOfSvc, byte[] buf, byte svcIndex, byte channelErrorFlag, byte channelOutOfServiceFlag, byte channelOutOfRangeFlag, int screenWidth, int videoType, int svcId, byte componentTag);
        void onScanProgress(int progress, int result, int number, byte[] regionName);
        void onSpsReceived(byte[] data, int length);
        void onPpsReceived(byte[] data, int length);
        void onEpgUpdate(int epgType);
        void onEwsCallback(int totalWords, int boardCast, int bufLen, int[] buf);
        void onVideoData(byte[] vBuf, int size, int videoTimeStamp, byte errorFlag);
        void onAudioData(byte[] data, int size, int timeStamp, byte errorFlag, long offset);
        void onCaptionData(byte[] buf, int size, int timeStamp, byte newSession, byte endSession, byte dispMute, int[] titleMetaBuf);
        void onCaptionCount(int count);
        void onPidChanged();
        
        void onPlaybackError(int subReason);
        void onBcasReady(byte[] data, int length);
        void onBcasRemoved();
        void onVideoTypeChanged(int videoType);
        void onGingaTs(int size, byte[] dataBuf);
        void onAudioConfigChanged(int channel, int sampleRate, int type, int frameSize, int audioOnly);
        void onAudioCountChanged(int count);
        void onSuperimposeData(byte[] buf, int size, int reserved, byte newSession, byte endSession, byte reservedClear, int[] titleMetaBuf);
        void onProgramNotAvailable();
    }
