/*
 * STAND-IN for the native library userSec that ISPONLY mode loads (Controler: System.loadLibrary
 * ("userSec")). The real library switches the serving process to the operating system rights of
 * the authenticated user; it is not part of this source and isn't rebuilt. This stand-in keeps the
 * server's own rights for every user and reports success, so that ISPONLY mode serves as the other
 * mode does. Build (Linux, JDK headers):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o server/native/libuserSec.so stubs/userSec/userSec.c  (the build does this)
 */
#include <jni.h>

/* int Controler.setProcessUserSecurity(String user): 0 = rights taken on, other values refuse. */
JNIEXPORT jint JNICALL Java_com_ElmeRen_HttpSrv_Controler_setProcessUserSecurity(JNIEnv *env, jclass cls, jstring user)
{
    const char *name;
    if (user == NULL) return -1;
    name = (*env)->GetStringUTFChars(env, user, NULL);
    if (name == NULL) return -1;
    (*env)->ReleaseStringUTFChars(env, user, name);
    return 0;
}
