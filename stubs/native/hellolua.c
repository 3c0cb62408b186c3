// Stand-in for the Cocos2d-x engine's native library libhellolua.so (engine and Lua VM are not
// available). DGame's class initialiser loads it; nothing calls a native method, so the library
// only declares the JNI version it needs.
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
