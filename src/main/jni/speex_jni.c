/*
 * com.prilabex.once.common.voice.Speex 的本地实现：窄带 Speex 编解码（libspeex）。
 * open/close 按引用计数共用一个编码器和一个解码器（录音与播放可同时使用）。
 */
#include <jni.h>
#include <string.h>
#include <pthread.h>
#include <speex/speex.h>

#define MAX_FRAME 640

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int open_count = 0;
static void *enc_state = NULL;
static void *dec_state = NULL;
static SpeexBits ebits, dbits;
static int enc_frame_size = 160;
static int dec_frame_size = 160;

JNIEXPORT jint JNICALL
Java_com_prilabex_once_common_voice_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int quality = compression;

	pthread_mutex_lock(&lock);
	if (open_count++ == 0) {
		speex_bits_init(&ebits);
		speex_bits_init(&dbits);
		enc_state = speex_encoder_init(&speex_nb_mode);
		dec_state = speex_decoder_init(&speex_nb_mode);
		speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
		speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
		speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_prilabex_once_common_voice_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return enc_frame_size;
}

/* 编码 lin[offset, offset+size) 中的整帧，返回写入 encoded 的字节数 */
JNIEXPORT jint JNICALL
Java_com_prilabex_once_common_voice_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin, jint offset,
		jbyteArray encoded, jint size)
{
	jshort buffer[MAX_FRAME];
	char out[2048];
	jsize lin_len, out_len;
	int frames, i, bytes;

	if (enc_state == NULL || size <= 0 || enc_frame_size > MAX_FRAME) {
		return 0;
	}
	lin_len = (*env)->GetArrayLength(env, lin);
	out_len = (*env)->GetArrayLength(env, encoded);
	frames = size / enc_frame_size;
	if (offset < 0 || offset + frames * enc_frame_size > lin_len) {
		return 0;
	}

	pthread_mutex_lock(&lock);
	speex_bits_reset(&ebits);
	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, lin, offset + i * enc_frame_size, enc_frame_size, buffer);
		speex_encode_int(enc_state, buffer, &ebits);
	}
	bytes = speex_bits_write(&ebits, out, out_len < (jsize) sizeof(out) ? out_len : (int) sizeof(out));
	pthread_mutex_unlock(&lock);

	(*env)->SetByteArrayRegion(env, encoded, 0, bytes, (jbyte *) out);
	return bytes;
}

/* 解码 encoded 的前 size 个字节（一帧），返回写入 lin 的采样数 */
JNIEXPORT jint JNICALL
Java_com_prilabex_once_common_voice_Speex_decode(JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin,
		jint size)
{
	char in[2048];
	jshort out[MAX_FRAME];
	jsize in_len = (*env)->GetArrayLength(env, encoded);

	if (dec_state == NULL || size <= 0 || size > in_len || size > (jint) sizeof(in)
			|| dec_frame_size > MAX_FRAME || (*env)->GetArrayLength(env, lin) < dec_frame_size) {
		return 0;
	}
	(*env)->GetByteArrayRegion(env, encoded, 0, size, (jbyte *) in);

	pthread_mutex_lock(&lock);
	speex_bits_read_from(&dbits, in, size);
	speex_decode_int(dec_state, &dbits, out);
	pthread_mutex_unlock(&lock);

	(*env)->SetShortArrayRegion(env, lin, 0, dec_frame_size, out);
	return dec_frame_size;
}

JNIEXPORT void JNICALL
Java_com_prilabex_once_common_voice_Speex_close(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (open_count > 0 && --open_count == 0) {
		speex_bits_destroy(&ebits);
		speex_bits_destroy(&dbits);
		speex_encoder_destroy(enc_state);
		speex_decoder_destroy(dec_state);
		enc_state = NULL;
		dec_state = NULL;
	}
	pthread_mutex_unlock(&lock);
}
