/*
 * Stand-in for libnvrsdk, the recorder SDK library of the app (not to be had).
 * It exports only the natives of com.sdk.interfance.nvrsdk that the app calls (init,
 * setAlarmClsRef, loginEx, getLastError, livePlay, stopLivePlay); each hands over at once to the
 * static method of the same name and signature of the Java engine com.syvoria.stubs.NvrSdkEngine
 * (compiled with the app), which talks to the recorder (RecorderSimulator) and calls nvrsdk's
 * liveCallBack. Java exceptions propagate to the caller.
 * Build: sh stubs/native/build.sh <output dir>   (gives <output dir>/libnvrsdk.so)
 */
#include <jni.h>

#define ENGINE_CLASS "com/syvoria/stubs/NvrSdkEngine"
#include "engine.h"

JNIEXPORT jboolean JNICALL Java_com_sdk_interfance_nvrsdk_init(JNIEnv *env, jclass c,
		jobject context, jobject frameInfo, jobject sdk)
{
	jmethodID m;
	jclass cls = engine(env, "init", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", &m);
	return cls == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, context, frameInfo, sdk);
}

/* The stand-in raises no alarms, so the alarm model classes are not kept. */
JNIEXPORT void JNICALL Java_com_sdk_interfance_nvrsdk_setAlarmClsRef(JNIEnv *env, jclass c,
		jclass c1, jclass c2, jclass c3, jclass c4, jclass c5, jclass c6, jclass c7,
		jclass c8, jclass c9, jclass c10, jclass c11, jclass c12, jclass c13, jclass c14)
{
}

/* The engine gives the login id in a one-element array; it is written into the caller's Integer
 * (Integer is immutable in Java, so only native code can hand it back this way). */
JNIEXPORT jbyteArray JNICALL Java_com_sdk_interfance_nvrsdk_loginEx(JNIEnv *env, jclass c,
		jstring host, jint port, jstring user, jstring password, jint timeout, jstring serial,
		jobject ret)
{
	jmethodID m;
	jclass cls = engine(env, "loginEx",
			"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;ILjava/lang/String;[I)[B", &m);
	jintArray id = (*env)->NewIntArray(env, 1);
	if (cls == NULL || id == NULL)
		return NULL;
	jbyteArray info = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, host, port, user,
			password, timeout, serial, id);
	if (info != NULL && ret != NULL && !(*env)->ExceptionCheck(env)) {
		jint value;
		(*env)->GetIntArrayRegion(env, id, 0, 1, &value);
		jclass integer = (*env)->GetObjectClass(env, ret);
		jfieldID field = (*env)->GetFieldID(env, integer, "value", "I");
		if (field != NULL)
			(*env)->SetIntField(env, ret, field, value);
	}
	return info;
}

JNIEXPORT jint JNICALL Java_com_sdk_interfance_nvrsdk_getLastError(JNIEnv *env, jclass c)
{
	jmethodID m;
	jclass cls = engine(env, "getLastError", "()I", &m);
	return cls == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jlong JNICALL Java_com_sdk_interfance_nvrsdk_livePlay(JNIEnv *env, jclass c,
		jint login, jint channel, jint mediaType)
{
	jmethodID m;
	jclass cls = engine(env, "livePlay", "(III)J", &m);
	return cls == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, login, channel, mediaType);
}

JNIEXPORT jboolean JNICALL Java_com_sdk_interfance_nvrsdk_stopLivePlay(JNIEnv *env, jclass c,
		jlong handle)
{
	jmethodID m;
	jclass cls = engine(env, "stopLivePlay", "(J)Z", &m);
	return cls == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, handle);
}
