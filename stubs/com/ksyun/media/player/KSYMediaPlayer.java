/*
 * Stand-in for the KSYun video player SDK's KSYMediaPlayer: holds the URL it was given and the
 * decode/reload modes; it decodes nothing, so the video size stays 0x0.
 */
package com.ksyun.media.player;

public class KSYMediaPlayer implements IMediaPlayer {
    public enum KSYDecodeMode { KSY_DECODE_MODE_SOFTWARE, KSY_DECODE_MODE_HARDWARE, KSY_DECODE_MODE_AUTO }
    public enum KSYReloadMode { KSY_RELOAD_MODE_FAST, KSY_RELOAD_MODE_ACCURATE }

    String dataSource;
    KSYDecodeMode decodeMode = KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE;

    public String getDataSource() { return dataSource; }

    @Override
    public int getVideoWidth() { return 0; }

    @Override
    public int getVideoHeight() { return 0; }
}
