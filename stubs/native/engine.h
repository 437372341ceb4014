/*
 * Shared by the recorder SDK stand-ins (nvrsdk.c, h264decode.c), each of which defines
 * ENGINE_CLASS, its Java engine, before including this.
 * FindClass from a native method uses the class loader of the class that declares it, so the engine
 * is found next to the app's classes (also inside Robolectric's sandbox class loader). Nothing is
 * cached.
 */
static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
	jclass cls = (*env)->FindClass(env, ENGINE_CLASS);
	if (cls != NULL)
		*method = (*env)->GetStaticMethodID(env, cls, name, sig);
	return cls != NULL && *method != NULL ? cls : NULL;
}
