#!/bin/sh
# Builds the stand-in for the app's FFmpeg/SoX native decoder, which only decodes PCM WAV:
# libnative.so from native.c and, from empty.c, the nine empty libraries that com.selvavex.Native
# loads before it. Usage: build.sh OUTDIR (JDK headers from JAVA_HOME, else from javac on PATH).
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
inc=${JAVA_HOME:+$JAVA_HOME/include}
[ -f "$inc/jni.h" ] || inc=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$out/libnative.so" "$src/native.c" -lpthread
for name in opus avutil swscale swresample avcodec avformat avfilter avdevice sox; do
	gcc -shared -fPIC -O2 -o "$out/lib$name.so" "$src/empty.c"
done
