/*
 * Stand-in for libH264Decode, the recorder SDK's video decoder and renderer (not to be had; here
 * nothing renders). It exports only the natives of com.sdk.mediacodec.H264Decode that the app
 * calls (Initialize, DecodeOneFrame, InitGraphics, OnDrawFrame, Destroy); each hands over at once
 * to the static method of the same name and signature of the Java engine
 * com.syvoria.stubs.H264DecodeEngine (compiled with the app), which takes the frames and counts
 * them. Java exceptions propagate to the caller.
 * Build: sh stubs/native/build.sh <output dir>   (gives <output dir>/libH264Decode.so)
 */
#include <jni.h>

#define ENGINE_CLASS "com/syvoria/stubs/H264DecodeEngine"
#include "engine.h"

JNIEXPORT jlong JNICALL Java_com_sdk_mediacodec_H264Decode_Initialize(JNIEnv *env, jclass c,
		jlong handle, jint format, jint width, jint height, jboolean mediaCodec)
{
	jmethodID m;
	jclass cls = engine(env, "Initialize", "(JIIIZ)J", &m);
	return cls == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, handle, format, width, height, mediaCodec);
}

JNIEXPORT jint JNICALL Java_com_sdk_mediacodec_H264Decode_DecodeOneFrame(JNIEnv *env, jclass c,
		jlong handle, jbyteArray data, jint offset, jint length, jint deleteBlackBorder,
		jstring resolution, jboolean allInt, jlong displayHeight, jlong displayWidth)
{
	jmethodID m;
	jclass cls = engine(env, "DecodeOneFrame", "(J[BIIILjava/lang/String;ZJJ)I", &m);
	return cls == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, handle, data, offset, length,
			deleteBlackBorder, resolution, allInt, displayHeight, displayWidth);
}

JNIEXPORT jlong JNICALL Java_com_sdk_mediacodec_H264Decode_InitGraphics(JNIEnv *env, jclass c,
		jlong handle, jint width, jint height)
{
	jmethodID m;
	jclass cls = engine(env, "InitGraphics", "(JII)J", &m);
	return cls == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, handle, width, height);
}

JNIEXPORT jint JNICALL Java_com_sdk_mediacodec_H264Decode_OnDrawFrame(JNIEnv *env, jclass c,
		jlong handle, jboolean frameInit)
{
	jmethodID m;
	jclass cls = engine(env, "OnDrawFrame", "(JZ)I", &m);
	return cls == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, handle, frameInit);
}

JNIEXPORT void JNICALL Java_com_sdk_mediacodec_H264Decode_Destroy(JNIEnv *env, jclass c, jlong handle)
{
	jmethodID m;
	jclass cls = engine(env, "Destroy", "(J)V", &m);
	if (cls != NULL)
		(*env)->CallStaticVoidMethod(env, cls, m, handle);
}
