/*
 * Stand-in for libUnicaProt, the alarm-panel protocol library of the app (not to be had).
 * Every native method of com.syvoria.unica.Connect is exported here and hands over at once to
 * the Java engine com.syvoria.stubs.UnicaProtEngine (compiled with the app), calling its static
 * method of the same name with the Connect object: static void <name>(Connect).
 * The engine keeps the threading contract, speaks our plain-text line protocol with the panel
 * (through Connect's own jConnect/jInternalSend/jInternalRecv/jDisconnect/jGetError) and turns
 * the panel's replies into Connect's callbacks. Java exceptions propagate to the caller.
 * Build: sh stubs/native/build.sh <output dir>   (gives <output dir>/libUnicaProt.so)
 */
#include <jni.h>

#define ENGINE_CLASS "com/syvoria/stubs/UnicaProtEngine"
#define ENGINE_SIG "(Lcom/syvoria/unica/Connect;)V"

/* FindClass from a native method uses the class loader of Connect, so the engine is found next to
 * the app's classes (also inside Robolectric's sandbox class loader). Nothing is cached. */
static void handOver(JNIEnv *env, jobject thiz, const char *name)
{
	jclass engine = (*env)->FindClass(env, ENGINE_CLASS);
	if (engine == NULL)
		return; /* NoClassDefFoundError is pending */
	jmethodID method = (*env)->GetStaticMethodID(env, engine, name, ENGINE_SIG);
	if (method != NULL)
		(*env)->CallStaticVoidMethod(env, engine, method, thiz);
	(*env)->DeleteLocalRef(env, engine);
}

#define NATIVE(name) \
	JNIEXPORT void JNICALL Java_com_syvoria_unica_Connect_##name(JNIEnv *env, jobject thiz) \
	{ \
		handOver(env, thiz, #name); \
	}

NATIVE(intMain)
NATIVE(Gm8Crypt)
NATIVE(Gm8Decrypt)
NATIVE(stopThread)
NATIVE(reqConn)
NATIVE(reqDisconn)
NATIVE(reqAnnulla)
NATIVE(requestImmImage2)
NATIVE(historyRequestImage)
NATIVE(historyRequestImageIndex)
NATIVE(historyRequest)
NATIVE(historyRequestNext)
NATIVE(setTagCancel)
NATIVE(setTestManut)
NATIVE(setTestSensorWalk)
NATIVE(setTestSiren)
NATIVE(setLocUsrTastDefault)
NATIVE(setLocUsrTastDelete)
NATIVE(setLocUsrRadiocomSet)
NATIVE(setLocUsrTagSet)
NATIVE(setLocUsrOnDemandSet)
NATIVE(setUsrTastDefault)
NATIVE(setUsrTastDelete)
NATIVE(setUsrRemAccDefault)
NATIVE(setUsrRemAccDelete)
NATIVE(setUsrRadiocomSet)
NATIVE(setUsrTagCanc)
NATIVE(changeOutput)
NATIVE(changeEvProg)
NATIVE(changeSmoke)
NATIVE(changeMotore)
NATIVE(setUserPwInDevice)
NATIVE(setUserNameInDevice)
NATIVE(usrAbilSet)
NATIVE(setUsrTag)
NATIVE(enableInput)
NATIVE(enableInputRf)
NATIVE(armArea)
NATIVE(cancMemArea)
