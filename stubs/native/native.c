/*
 * Stand-in for the app's FFmpeg/SoX native decoder (libnative.so): it only decodes PCM WAV.
 *
 * It keeps the contract of com.selvavex.Native's native methods: open() reads a RIFF/WAVE file
 * through the Java reader callbacks (read(I)I with the data in the field `buffer`, seek(IJ)J) or
 * from the url as a local path, seeks sample-exactly to the start time, and reports duration,
 * codec, format text and LIST/INFO tags through the callbacks when asked. read() fills `data` with
 * signed 16-bit little-endian interleaved frames, mono or stereo (more channels are mixed down to
 * two), and sets `dataLength`, `sampleRate` and `channels`. The effect setters only keep their
 * values. State is kept per Java object.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Obj Obj;

/* One open WAV stream. */
typedef struct Dec {
	Obj *obj;
	JNIEnv *env;
	jobject self;
	FILE *fp;                       /* path mode; otherwise the Java reader */
	jmethodID mRead, mSeek;
	jfieldID fBuf, fInterval;
	long long pos, size;            /* source position, size (-1 unknown) */
	int error;
	int fmt, ch, rate, bits, bps, align;    /* fmt 1 integer, 3 float; bps bytes per sample */
	long long dataStart, dataEnd;   /* dataEnd -1: until the end of the source */
	unsigned char *buf;
	long cap;
} Dec;

/* Per Java object: the interrupt flag, the open stream and the last effect values. */
struct Obj {
	Obj *next;
	jweak ref;
	volatile int interrupted;
	Dec *dec;
	int eqOn[10], eqFreq[10], eqWidth[10];
	double eqGain[10];
	int preOn, postOn, reverbOn, speedOn, pitchOn, pitchLinear, tempoOn, tempoStretch, crossfeed;
	double pre, post, reverb[5], speed, pitch, tempo;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Obj *objs;

static void release(Dec *d)
{
	if (d->fp) fclose(d->fp);
	free(d->buf);
	memset(d, 0, sizeof *d);
}

static void drop(JNIEnv *env, Obj *o)
{
	if (o->dec) { release(o->dec); free(o->dec); }
	(*env)->DeleteWeakGlobalRef(env, o->ref);
	free(o);
}

/* Finds the state of self (creating it if asked; *made tells) and frees that of collected objects. */
static Obj *find(JNIEnv *env, jobject self, int create, int *made)
{
	Obj *o, **p, *found = NULL;
	pthread_mutex_lock(&lock);
	for (p = &objs; (o = *p) != NULL; ) {
		if ((*env)->IsSameObject(env, o->ref, NULL)) { *p = o->next; drop(env, o); continue; }
		if (!found && (*env)->IsSameObject(env, o->ref, self)) found = o;
		p = &o->next;
	}
	if (!found && create && (found = calloc(1, sizeof *found)) != NULL) {
		found->ref = (*env)->NewWeakGlobalRef(env, self);
		found->next = objs;
		objs = found;
		if (made) *made = 1;
	}
	pthread_mutex_unlock(&lock);
	return found;
}

static void unlink_obj(JNIEnv *env, Obj *gone)
{
	Obj **p;
	pthread_mutex_lock(&lock);
	for (p = &objs; *p; p = &(*p)->next)
		if (*p == gone) { *p = gone->next; drop(env, gone); break; }
	pthread_mutex_unlock(&lock);
}

static int failed(Dec *d)
{
	if ((*d->env)->ExceptionCheck(d->env) || d->obj->interrupted) d->error = 1;
	return d->error;
}

/* Reads up to n bytes; fewer only at the end of the source or on error. */
static long src_read(Dec *d, unsigned char *dst, long n)
{
	JNIEnv *env = d->env;
	long got = 0, r;
	while (got < n && !failed(d)) {
		if (d->fp) {
			r = (long) fread(dst + got, 1, n - got, d->fp);
		} else {
			jint max = (*env)->GetIntField(env, d->self, d->fInterval);
			jbyteArray b;
			if (max <= 0 || max > n - got) max = n - got;
			r = (*env)->CallIntMethod(env, d->self, d->mRead, max);
			if (failed(d) || r <= 0) break;
			b = (*env)->GetObjectField(env, d->self, d->fBuf);
			if (!b) { d->error = 1; break; }
			if (r > max) r = max;
			if (r > (*env)->GetArrayLength(env, b)) r = (*env)->GetArrayLength(env, b);
			(*env)->GetByteArrayRegion(env, b, 0, (jsize) r, (jbyte *) dst + got);
			(*env)->DeleteLocalRef(env, b);
		}
		if (r <= 0) break;
		got += r;
	}
	d->pos += got;
	return got;
}

/* Moves to an absolute position; short forward moves read through, which suits network readers. */
static int src_seek(Dec *d, long long to)
{
	unsigned char skip[4096];
	if (to == d->pos) return 0;
	if (d->fp) {
		if (fseeko(d->fp, to, SEEK_SET)) return -1;
	} else if (to > d->pos && to - d->pos <= 65536) {
		while (d->pos < to) {
			long n = to - d->pos > (long) sizeof skip ? (long) sizeof skip : (long) (to - d->pos);
			if (src_read(d, skip, n) != n) return -1;
		}
	} else {
		jlong r = (*d->env)->CallLongMethod(d->env, d->self, d->mSeek, 0, (jlong) to);
		if (failed(d) || r != to) return -1;
	}
	d->pos = to;
	return 0;
}

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned rd32(const unsigned char *p) { return rd16(p) | (unsigned) rd16(p + 2) << 16; }

static void callBytes(Dec *d, const char *name, const char *key, const void *v, long n)
{
	JNIEnv *env = d->env;
	jclass c = (*env)->GetObjectClass(env, d->self);
	jmethodID m = (*env)->GetMethodID(env, c, name, key ? "([B[B)V" : "([B)V");
	jbyteArray k = NULL, a;
	if (failed(d) || !(a = (*env)->NewByteArray(env, (jsize) n))) return;
	(*env)->SetByteArrayRegion(env, a, 0, (jsize) n, v);
	if (key && (k = (*env)->NewByteArray(env, (jsize) strlen(key))) != NULL)
		(*env)->SetByteArrayRegion(env, k, 0, (jsize) strlen(key), (const jbyte *) key);
	if (key) (*env)->CallVoidMethod(env, d->self, m, k, a);
	else (*env)->CallVoidMethod(env, d->self, m, a);
	(*env)->DeleteLocalRef(env, a);
	if (k) (*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, c);
	failed(d);
}

static void callLong(Dec *d, const char *name, long long v)
{
	JNIEnv *env = d->env;
	jclass c = (*env)->GetObjectClass(env, d->self);
	jmethodID m = (*env)->GetMethodID(env, c, name, "(J)V");
	if (!failed(d)) (*env)->CallVoidMethod(env, d->self, m, (jlong) v);
	(*env)->DeleteLocalRef(env, c);
	failed(d);
}

/* LIST/INFO items become tags under FFmpeg's names; other ids pass lowercased. */
static void info(Dec *d, const unsigned char *p, long n)
{
	static const char *names[][2] = {
		{"INAM", "title"}, {"IART", "artist"}, {"IPRD", "album"}, {"ICMT", "comment"},
		{"IGNR", "genre"}, {"ICRD", "date"}, {"ITRK", "track"}, {"IPRT", "track"},
		{"ICOP", "copyright"}, {"ISFT", "encoder"}
	};
	long i, len, vl;
	unsigned k;
	char key[5];
	if (n < 4 || memcmp(p, "INFO", 4)) return;
	for (i = 4; i + 8 <= n && !d->error; i += 8 + len + (len & 1)) {
		len = rd32(p + i + 4);
		if (len > n - i - 8) len = n - i - 8;
		for (vl = 0; vl < len && p[i + 8 + vl]; vl++);
		while (vl > 0 && p[i + 8 + vl - 1] == ' ') vl--;
		for (k = 0; k < 4; k++) key[k] = (char) (p[i + k] >= 'A' && p[i + k] <= 'Z' ? p[i + k] + 32 : p[i + k]);
		key[4] = 0;
		for (k = 0; k < sizeof names / sizeof names[0]; k++)
			if (!memcmp(p + i, names[k][0], 4)) strcpy(key, names[k][1]);
		if (vl > 0) callBytes(d, "setTag", key, p + i + 8, vl);
	}
}

/* Reads the RIFF chunks up to the data; meta 1 reports tags before it, 2 also those after it
 * (when the size is known), which needs a seek back for playback. */
static int parse(Dec *d, int meta)
{
	unsigned char h[40];
	d->dataStart = -1;
	if (src_read(d, h, 12) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
	for (;;) {
		long long at = d->pos, len, next;
		if (src_read(d, h, 8) != 8) break;
		len = rd32(h + 4);
		next = at + 8 + len + (len & 1);
		if (!memcmp(h, "fmt ", 4)) {
			long n = len < 40 ? (long) len : 40;
			if (len < 16 || src_read(d, h, n) != n) return -1;
			d->fmt = rd16(h);
			if (d->fmt == 0xFFFE && n >= 26) d->fmt = rd16(h + 24);
			d->ch = rd16(h + 2);
			d->rate = (int) rd32(h + 4);
			d->align = rd16(h + 12);
			d->bits = rd16(h + 14);
		} else if (!memcmp(h, "LIST", 4) && meta && len <= (1 << 20)) {
			unsigned char *list = malloc(len + 1);
			if (list && src_read(d, list, (long) len) == len) info(d, list, (long) len);
			free(list);
		} else if (!memcmp(h, "data", 4) && d->dataStart < 0) {
			d->dataStart = at + 8;
			d->dataEnd = len == 0 || len == 0xFFFFFFFFLL ? d->size : d->dataStart + len;
			if (d->size >= 0 && (d->dataEnd < 0 || d->dataEnd > d->size)) d->dataEnd = d->size;
			if (meta < 2 || d->dataEnd < 0 || next >= d->size) break;
		}
		if (d->error || src_seek(d, next) < 0) break;
	}
	if (d->error || d->dataStart < 0 || d->ch < 1 || d->rate < 1) return -1;
	if (!d->align) d->align = (d->bits + 7) / 8 * d->ch;
	d->bps = d->align / d->ch;
	if (d->align % d->ch || !(d->fmt == 1 ? d->bps >= 1 && d->bps <= 4 : d->fmt == 3 && (d->bps == 4 || d->bps == 8)))
		return -1;
	if (!d->bits) d->bits = d->bps * 8;
	return 0;
}

static int report(Dec *d)
{
	char text[96], chans[24];
	if (d->dataEnd >= 0) callLong(d, "setMicroSeconds", (d->dataEnd - d->dataStart) / d->align * 1000000LL / d->rate);
	callLong(d, "setCodecId", 65536);   /* AV_CODEC_ID_PCM_S16LE, the first of FFmpeg's PCM ids */
	if (d->ch <= 2) strcpy(chans, d->ch == 1 ? "mono" : "stereo");
	else snprintf(chans, sizeof chans, "%d channels", d->ch);
	snprintf(text, sizeof text, "WAV %s %d bit, %d Hz, %s", d->fmt == 3 ? "float" : "PCM", d->bits, d->rate, chans);
	callBytes(d, "setStreamInfo", NULL, text, (long) strlen(text));
	return d->error ? -1 : 0;
}

/* Opens the source: the Java reader, or the url as a local path (UTF-8, file:// stripped). */
static int begin(Dec *d, JNIEnv *env, jobject self, jstring url, int hasReader)
{
	jclass c = (*env)->GetObjectClass(env, self);
	d->env = env;
	d->self = self;
	d->size = -1;
	if (hasReader) {
		d->mRead = (*env)->GetMethodID(env, c, "read", "(I)I");
		d->mSeek = (*env)->GetMethodID(env, c, "seek", "(IJ)J");
		d->fBuf = (*env)->GetFieldID(env, c, "buffer", "[B");
		d->fInterval = (*env)->GetFieldID(env, c, "interval", "I");
		if (failed(d)) return 0;
		d->size = (*env)->CallLongMethod(env, self, d->mSeek, 3, (jlong) 0);
		if (failed(d)) return 0;
		if (d->size < 0) d->size = -1;
	} else if (url) {
		jclass sc = (*env)->GetObjectClass(env, url);
		jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
		jbyteArray b = (*env)->CallObjectMethod(env, url, gb, (*env)->NewStringUTF(env, "UTF-8"));
		jsize n;
		char *path;
		if (failed(d) || !b) return 0;
		n = (*env)->GetArrayLength(env, b);
		if (!(path = calloc(1, n + 1))) return 0;
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) path);
		d->fp = fopen(strncmp(path, "file://", 7) ? path : path + 7, "rb");
		free(path);
		if (!d->fp) return 0;
		if (!fseeko(d->fp, 0, SEEK_END)) d->size = ftello(d->fp);
		if (fseeko(d->fp, 0, SEEK_SET)) return 0;
	} else {
		return 0;
	}
	return 1;
}

/* One sample as a signed 16-bit value. */
static int sample(const Dec *d, const unsigned char *p)
{
	double v;
	if (d->fmt == 1) {
		switch (d->bps) {
		case 1: return (p[0] - 128) * 256;
		case 2: return (short) rd16(p);
		default: return (short) rd16(p + d->bps - 2);
		}
	}
	if (d->bps == 4) { float f; memcpy(&f, p, 4); v = f; } else memcpy(&v, p, 8);
	v *= 32768;
	if (!(v > -32768)) return v != v ? 0 : -32768;
	return v >= 32767 ? 32767 : (int) (v + (v < 0 ? -0.5 : 0.5));
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_selvavex_Native_##name

NATIVE(jboolean, open)(JNIEnv *env, jobject self, jstring url, jlong start, jlong seekTo, jlong skipFrames,
	jdouble ratio, jlong length, jboolean hasReader, jboolean legacyFfwFix, jboolean gaplessMp3,
	jint gaplessThreshold, jboolean fastStart, jboolean wantMeta)
{
	Obj *o = find(env, self, 1, NULL);
	Dec *d;
	long long frame, to;
	if (!o) return JNI_FALSE;
	if (o->dec) { release(o->dec); free(o->dec); o->dec = NULL; }
	o->interrupted = 0;
	if (!(d = calloc(1, sizeof *d))) return JNI_FALSE;
	d->obj = o;
	if (!begin(d, env, self, url, hasReader) || parse(d, wantMeta ? (d->fp ? 2 : 1) : 0) < 0 || (wantMeta && report(d) < 0)) goto fail;
	/* sample-exact start: the frame nearest to the start time */
	frame = start <= 0 ? 0 : (start * d->rate + 500000) / 1000000;
	to = d->dataStart + frame * d->align;
	if (d->dataEnd >= 0 && to > d->dataEnd) to = d->dataStart + (d->dataEnd - d->dataStart) / d->align * d->align;
	if (src_seek(d, to) < 0) goto fail;
	o->dec = d;
	return JNI_TRUE;
fail:
	release(d);
	free(d);
	return JNI_FALSE;
}

NATIVE(jboolean, read)(JNIEnv *env, jobject self, jboolean first)
{
	Obj *o = find(env, self, 0, NULL);
	Dec *d = o ? o->dec : NULL;
	jclass c;
	jfieldID fData;
	jbyteArray arr;
	long frames, got, i, k, need;
	int och, ofr, cap;
	short *out;
	if (!d || o->interrupted) return JNI_FALSE;
	d->env = env;
	d->self = self;
	och = d->ch == 1 ? 1 : 2;
	ofr = och * 2;
	c = (*env)->GetObjectClass(env, self);
	fData = (*env)->GetFieldID(env, c, "data", "[B");
	arr = (*env)->GetObjectField(env, self, fData);
	cap = arr ? (*env)->GetArrayLength(env, arr) : 0;
	if (cap < ofr) {
		if (!(arr = (*env)->NewByteArray(env, cap = 0x8000))) return JNI_FALSE;
		(*env)->SetObjectField(env, self, fData, arr);
	}
	frames = cap / ofr;
	if (d->dataEnd >= 0 && frames > (d->dataEnd - d->pos) / d->align) frames = (long) ((d->dataEnd - d->pos) / d->align);
	if (frames <= 0) return JNI_FALSE;
	need = frames * d->align + frames * ofr;
	if (need > d->cap) {
		unsigned char *b = realloc(d->buf, need);
		if (!b) return JNI_FALSE;
		d->buf = b;
		d->cap = need;
	}
	got = src_read(d, d->buf, frames * d->align) / d->align;
	if (d->error || got <= 0) return JNI_FALSE;
	out = (short *) (d->buf + frames * d->align);
	for (i = 0; i < got; i++) {
		const unsigned char *p = d->buf + i * d->align;
		if (d->ch <= 2) {
			for (k = 0; k < d->ch; k++) out[i * och + k] = (short) sample(d, p + k * d->bps);
		} else {
			/* front left/right, with the other channels mixed in at a third */
			long rest = 0;
			for (k = 2; k < d->ch; k++) rest += sample(d, p + k * d->bps);
			rest /= d->ch - 2;
			out[i * 2] = (short) ((2 * sample(d, p) + rest) / 3);
			out[i * 2 + 1] = (short) ((2 * sample(d, p + d->bps) + rest) / 3);
		}
	}
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) (got * ofr), (const jbyte *) out);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "dataLength", "I"), (jint) (got * ofr));
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "sampleRate", "I"), d->rate);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "channels", "I"), och);
	return JNI_TRUE;
}

/* Synchronous probe: the same parse with the metadata callbacks, then everything is released. */
NATIVE(void, setMeta)(JNIEnv *env, jobject self, jstring path, jboolean hasReader)
{
	int made = 0;
	Obj *o = find(env, self, 1, &made);
	Dec d;
	if (!o) return;
	memset(&d, 0, sizeof d);
	d.obj = o;
	o->interrupted = 0;
	if (begin(&d, env, self, path, hasReader) && parse(&d, 2) == 0) report(&d);
	release(&d);
	if (made) unlink_obj(env, o);
}

NATIVE(void, setInterrupted)(JNIEnv *env, jobject self)
{
	Obj *o;
	pthread_mutex_lock(&lock);
	for (o = objs; o; o = o->next)
		if ((*env)->IsSameObject(env, o->ref, self)) o->interrupted = 1;
	pthread_mutex_unlock(&lock);
}

NATIVE(void, close)(JNIEnv *env, jobject self)
{
	Obj *o = find(env, self, 0, NULL);
	if (o && o->dec) { release(o->dec); free(o->dec); o->dec = NULL; }
}

/* The real library frees its SoX chain here; the values stay, as Java does not send them again. */
NATIVE(void, closeEffects)(JNIEnv *env, jobject self) { (void) env; (void) self; }

/* The effect setters keep the last values of each effect and do nothing else. */
#define EFFECT(name, ...) NATIVE(void, name)(JNIEnv *env, jobject self, jboolean on, __VA_ARGS__)
#define STATE Obj *o = find(env, self, 1, NULL); if (!o) return

EFFECT(setPreAmp, jdouble db) { STATE; o->preOn = on; o->pre = db; }
EFFECT(setPostAmp, jdouble db) { STATE; o->postOn = on; o->post = db; }
EFFECT(setSpeed, jdouble ratio) { STATE; o->speedOn = on; o->speed = ratio; }
EFFECT(setPitch, jdouble cents, jboolean linear) { STATE; o->pitchOn = on; o->pitch = cents; o->pitchLinear = linear; }
EFFECT(setTempo, jdouble ratio, jboolean stretch) { STATE; o->tempoOn = on; o->tempo = ratio; o->tempoStretch = stretch; }

EFFECT(setEqualizer, jint band, jint freq, jint width, jdouble gain)
{
	STATE;
	if (band < 0 || band >= 10) return;
	o->eqOn[band] = on;
	o->eqFreq[band] = freq;
	o->eqWidth[band] = width;
	o->eqGain[band] = gain;
}

EFFECT(setReverb, jdouble reverberance, jdouble hfDamping, jdouble roomScale, jdouble preDelay, jdouble wetGain)
{
	STATE;
	o->reverbOn = on;
	o->reverb[0] = reverberance;
	o->reverb[1] = hfDamping;
	o->reverb[2] = roomScale;
	o->reverb[3] = preDelay;
	o->reverb[4] = wetGain;
}

NATIVE(void, setCrossfeed)(JNIEnv *env, jobject self, jboolean on) { STATE; o->crossfeed = on; }
