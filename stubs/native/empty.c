/*
 * Stand-in for one of the FFmpeg/SoX libraries (opus, avutil, swscale, swresample, avcodec,
 * avformat, avfilter, avdevice, sox) that com.selvavex.Native loads before `native`: an empty
 * shared library, since the WAV-only stand-in in native.c needs none of them.
 */
