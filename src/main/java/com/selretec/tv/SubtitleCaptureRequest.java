package com.selretec.tv;

/**
 * One capture job handed from Faudio to SubtitleCapture: the target file and an RGBA frame.
 */
class SubtitleCaptureRequest {
    String fileName;
    int width;
    int height;
    byte[] data;

    SubtitleCaptureRequest(String fileName, int width, int height, byte[] data) {
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
