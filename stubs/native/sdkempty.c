/*
 * Stand-in for libAudioCodec and libRecorder, two libraries of the recorder SDK (not to be had).
 * nvrsdk and AudioCodec load them, but the app calls none of their natives (the live view plays
 * no sound), so this library only loads.
 * Build: sh stubs/native/build.sh <output dir>   (gives libAudioCodec.so and libRecorder.so)
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
