/*
 * Stand-in for the game engine's native library, which a game loads and this project doesn't have.
 * It only accepts HttpUtils.nativeSetProxy; the engine's own proxy handling is not rebuilt.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_obdenix_dc_HttpUtils_nativeSetProxy(JNIEnv *env, jclass clazz,
		jstring host, jint port) {
	(void) env;
	(void) clazz;
	(void) host;
	(void) port;
}
