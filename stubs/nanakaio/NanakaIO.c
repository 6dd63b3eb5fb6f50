/*
 * Stand-in for NanakaIO64.dll, the native library that reads the running game on Windows.
 * Neither the library nor the game is here: this JNI library stands in for the game with the
 * UTF-8 text file nanakaio-game.txt in the working folder. Its first line is the folder name of
 * the dungeon the game is in; each further line is one inventory line as the game lists it.
 * The build writes it as target/NanakaIO64.dll (an ELF shared library), beside the jar.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define GAME_FILE "nanakaio-game.txt"

/* Reads the next line without its line break; returns 0 at the end of the file. */
static int readLine(FILE *fp, char *buf, int size) {
	if (fgets(buf, size, fp) == NULL) {
		return 0;
	}
	buf[strcspn(buf, "\r\n")] = '\0';
	return 1;
}

JNIEXPORT jint JNICALL Java_jp_s4x_NanakaIO_GetDungionName(JNIEnv *env, jobject self, jobjectArray strBuf) {
	char line[4096];
	FILE *fp = fopen(GAME_FILE, "r");
	if (fp == NULL) {
		return 0;
	}
	int found = readLine(fp, line, sizeof line);
	fclose(fp);
	if (!found || (*env)->GetArrayLength(env, strBuf) < 1) {
		return 0;
	}
	(*env)->SetObjectArrayElement(env, strBuf, 0, (*env)->NewStringUTF(env, line));
	return 1;
}

JNIEXPORT jint JNICALL Java_jp_s4x_NanakaIO_GetItem(JNIEnv *env, jobject self, jobjectArray strBuf) {
	char line[4096];
	FILE *fp = fopen(GAME_FILE, "r");
	if (fp == NULL) {
		return 0;
	}
	jsize size = (*env)->GetArrayLength(env, strBuf);
	/* The first line names the dungeon; the inventory follows it. */
	readLine(fp, line, sizeof line);
	for (jsize i = 0; i < size && readLine(fp, line, sizeof line); i++) {
		jstring item = (*env)->NewStringUTF(env, line);
		(*env)->SetObjectArrayElement(env, strBuf, i, item);
		(*env)->DeleteLocalRef(env, item);
	}
	fclose(fp);
	return 1;
}
