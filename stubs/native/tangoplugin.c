/*
 * Stand-in for the native side of the browser plug-in (LocalBase's native methods), which the
 * browser host provides. Its settings are Java system properties:
 *   tango.localPort       port of the local base's registrar (-1 if unset)
 *   tango.serverHost      central server host ("*" if unset)
 *   tango.serverPort      central server port (0 if unset)
 *   tango.applicationPath folder of the applications that runApplication starts (PATH if unset)
 *   tango.audio           1 if audio is available (1 if unset)
 * runApplication starts the program named by type with "-tango.regParams aid:sid:at:localPort".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The system property, or NULL; the caller frees it. */
static char *property(JNIEnv *env, const char *name) {
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
  jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get,
                                                          (*env)->NewStringUTF(env, name));
  if (value == NULL)
    return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  return copy;
}

static jint intProperty(JNIEnv *env, const char *name, jint otherwise) {
  char *value = property(env, name);
  jint result = value ? (jint)atoi(value) : otherwise;
  free(value);
  return result;
}

static jstring stringProperty(JNIEnv *env, const char *name, const char *otherwise) {
  char *value = property(env, name);
  jstring result = (*env)->NewStringUTF(env, value ? value : otherwise);
  free(value);
  return result;
}

JNIEXPORT jint JNICALL Java_mellatix_tango_structures_LocalBase_getLocalPort(JNIEnv *env, jobject self) {
  return intProperty(env, "tango.localPort", -1);
}

JNIEXPORT jstring JNICALL Java_mellatix_tango_structures_LocalBase_getServerHost(JNIEnv *env, jobject self) {
  return stringProperty(env, "tango.serverHost", "*");
}

JNIEXPORT jint JNICALL Java_mellatix_tango_structures_LocalBase_getServerPort(JNIEnv *env, jobject self) {
  return intProperty(env, "tango.serverPort", 0);
}

JNIEXPORT jint JNICALL Java_mellatix_tango_structures_LocalBase_audioAvailable(JNIEnv *env, jobject self) {
  return intProperty(env, "tango.audio", 1);
}

JNIEXPORT jstring JNICALL Java_mellatix_tango_structures_LocalBase_getApplicationPathN(JNIEnv *env, jobject self) {
  return stringProperty(env, "tango.applicationPath", "");
}

/* Starts the application; its process id, or -1. */
JNIEXPORT jint JNICALL Java_mellatix_tango_structures_LocalBase_runApplication(
    JNIEnv *env, jobject self, jstring type, jint aid, jint sid, jint at, jint localPort) {
  char program[4096], regParams[64];
  char *folder = property(env, "tango.applicationPath");
  const char *name = (*env)->GetStringUTFChars(env, type, NULL);
  if (folder && *folder)
    snprintf(program, sizeof program, "%s/%s", folder, name);
  else
    snprintf(program, sizeof program, "%s", name);
  (*env)->ReleaseStringUTFChars(env, type, name);
  free(folder);
  snprintf(regParams, sizeof regParams, "%d:%d:%d:%d", (int)aid, (int)sid, (int)at, (int)localPort);
  pid_t pid = fork();
  if (pid == 0) {
    execlp(program, program, "-tango.regParams", regParams, (char *)NULL);
    _exit(127);
  }
  return pid < 0 ? -1 : (jint)pid;
}
