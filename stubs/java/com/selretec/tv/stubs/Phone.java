package com.selretec.tv.stubs;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * Stand-in for the phone around the library under Robolectric: a clock that runs in real time,
 * H.264 and AAC decoders whose buffers hold whole frames (video is passed through, AAC gives one
 * frame of PCM in the channel count it was configured with, made of the coded bytes), an audio
 * output that plays PCM in real time, and storage stats for one folder.
 */
public final class Phone {
    private static final int BUFFER = 1 << 20;
    /** How far ahead of what is playing an AudioTrack write may run before it blocks. */
    private static final long AUDIO_BUFFERED_NS = 100_000_000L;
    private static Thread clock;
    private static long audioEnd;
    /** Blocks each AudioTrack write until the PCM before it has played, as a phone's track does. */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> {
        long now = System.nanoTime();
        long wait;
        synchronized (Phone.class) {
            audioEnd = Math.max(audioEnd, now)
                    + data.length / format.getFrameSizeInBytes() * 1_000_000_000L / format.getSampleRate();
            wait = audioEnd - now - AUDIO_BUFFERED_NS;
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    private Phone() {
    }

    /** Starts the clock once and registers the decoders, the audio output and freeMb of free space in storage. */
    public static synchronized void start(File storage, int freeMb) {
        if (clock == null) {
            clock = new Thread(() -> {
                long last = System.nanoTime();
                while (true) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                    last = now;
                }
            }, "phone clock");
            clock.setDaemon(true);
            clock.start();
        }
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // One frame of 1024 16-bit samples in the configured channels, its bytes taken from the coded frame.
                byte[] coded = new byte[in.remaining()];
                in.get(coded);
                for (int i = 0; i < 1024 * 2 * channels && coded.length > 0; i++)
                    out.put(coded[i % coded.length]);
            }
        }));
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        storage(storage, freeMb);
    }

    /** Registers storage with freeMb MiB available out of 4 GiB. */
    public static void storage(File storage, int freeMb) {
        int blocks = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(storage, 4096 * blocks, freeMb * blocks, freeMb * blocks);
    }
}
