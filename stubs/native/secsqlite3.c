/*
 * Stand-in for the native library libsecsqlite3: the JNI natives of db/sqlite3sec, over Debian's
 * SQLCipher. A database file is encrypted under a random master key of its own, and holds one key
 * per key type (password 1, gesture 2, time 3): "<file>-keys" keeps, for each type that was given
 * a key, the master key sealed with AES-256-GCM under a key made (PBKDF2) from "<type>:<key>". A
 * key opens the database only through its own type's slot, so a wrong key, or a type the database
 * has no key for, is refused (SQLITE_NOTADB). Rekey seals the master key under a new key for its
 * type and leaves the other types' keys valid. An empty file is a new database: it gets a new
 * master key and the one slot it was opened with. Java holds handles as int:
 * connections and statements live in one table here and Java gets their index. An index is never
 * given twice, so a handle that was already finalized or closed finds nothing instead of another
 * connection or statement.
 * Encry: RSA/PKCS#1 v1.5 of "data|key" under modulus iv and public exponent type (both hex),
 * answered as lowercase hex.
 */
// LIBS: -lsqlcipher -lcrypto
#define SQLITE_HAS_CODEC 1
#define OPENSSL_SUPPRESS_DEPRECATED 1
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sqlcipher/sqlite3.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define FN(name) Java_com_garnonia_zhifu_wallet_activity_db_sqlite3sec_##name

static void **slots;
static int nslots, used = 1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static jint put(void *p) {
	pthread_mutex_lock(&mu);
	int i = used++;
	if (i >= nslots) {
		int n = nslots ? nslots * 2 : 64;
		slots = realloc(slots, n * sizeof(void *));
		memset(slots + nslots, 0, (n - nslots) * sizeof(void *));
		nslots = n;
	}
	slots[i] = p;
	pthread_mutex_unlock(&mu);
	return i;
}

static void *get(jint h) {
	pthread_mutex_lock(&mu);
	void *p = h > 0 && h < nslots ? slots[h] : NULL;
	pthread_mutex_unlock(&mu);
	return p;
}

/* Takes a handle's pointer out of the table, so that only one caller closes or finalizes it. */
static void *take(jint h) {
	pthread_mutex_lock(&mu);
	void *p = h > 0 && h < nslots ? slots[h] : NULL;
	if (p) slots[h] = NULL;
	pthread_mutex_unlock(&mu);
	return p;
}

#define DB ((sqlite3 *) get(db))
#define ST ((sqlite3_stmt *) get(stmt))

/* The master key each keyed connection was opened with, which rekey seals again; guarded by mu. */
struct master {
	sqlite3 *d;
	unsigned char key[32];
	struct master *next;
};
static struct master *masters;

/* Finds (and with add, makes) the connection's entry; call with mu held. */
static struct master *masterOf(sqlite3 *d, int add) {
	struct master *m = masters;
	while (m && m->d != d) m = m->next;
	if (!m && add) {
		m = calloc(1, sizeof *m);
		m->d = d;
		m->next = masters;
		masters = m;
	}
	return m;
}

static void forget(sqlite3 *d) {
	pthread_mutex_lock(&mu);
	for (struct master **p = &masters; *p; p = &(*p)->next) {
		if ((*p)->d == d) {
			struct master *m = *p;
			*p = m->next;
			free(m);
			break;
		}
	}
	pthread_mutex_unlock(&mu);
}

/* A slot: the type (4 bytes), PBKDF2 salt (16), GCM nonce (12), sealed master key (32), tag (16). */
#define SLOT 80
#define SLOTS 8
static pthread_mutex_t keyFiles = PTHREAD_MUTEX_INITIALIZER;

/* Seals (enc 1) the master key into the slot, or opens (enc 0) it; 0 when the key is wrong. */
static int seal(unsigned char *slot, const char *k, int klen, unsigned char *master, int enc) {
	unsigned char kek[32], rest[16];
	int n, ok;
	if (enc) RAND_bytes(slot + 4, 28);
	PKCS5_PBKDF2_HMAC(k, klen, slot + 4, 16, 4096, EVP_sha256(), 32, kek);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	ok = EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, kek, slot + 20, enc)
			&& (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, slot + 64))
			&& EVP_CipherUpdate(c, enc ? slot + 32 : master, &n, enc ? master : slot + 32, 32)
			&& EVP_CipherFinal_ex(c, rest, &n)
			&& (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, slot + 64));
	EVP_CIPHER_CTX_free(c);
	return ok;
}

/*
 * Keys the connection with its master key, taken from this type's slot with k, or new for a new
 * database (whose slot k then makes); rekey (re) seals the connection's master key under k in
 * this type's slot. A connection to no file is keyed with k itself.
 */
static int slotKey(sqlite3 *d, const char *k, int klen, jint type, int re) {
	const char *file = sqlite3_db_filename(d, "main");
	if (!file || !*file) return re ? sqlite3_rekey(d, k, klen) : sqlite3_key(d, k, klen);
	char path[4096], hex[68];
	unsigned char slots[SLOTS * SLOT], master[32], *slot = NULL;
	struct stat st;
	int count = 0, rc = SQLITE_OK, old = stat(file, &st) == 0 && st.st_size > 0;
	snprintf(path, sizeof path, "%s-keys", file);
	pthread_mutex_lock(&keyFiles);
	FILE *f = old || re ? fopen(path, "rb") : NULL;
	if (f) {
		count = fread(slots, SLOT, SLOTS, f);
		fclose(f);
	}
	for (int i = 0; i < count; i++)
		if (!memcmp(slots + i * SLOT, &type, 4)) slot = slots + i * SLOT;
	if (re) {
		pthread_mutex_lock(&mu);
		struct master *m = masterOf(d, 0);
		if (m) memcpy(master, m->key, 32);
		pthread_mutex_unlock(&mu);
		rc = m ? SQLITE_OK : SQLITE_MISUSE;
	} else if (slot) {
		rc = seal(slot, k, klen, master, 0) ? SQLITE_OK : SQLITE_NOTADB;
	} else if (old) {
		rc = SQLITE_NOTADB;
	} else {
		RAND_bytes(master, 32);
	}
	if (rc == SQLITE_OK && (re || !slot)) {
		if (!slot) slot = slots + (count < SLOTS ? count++ : SLOTS - 1) * SLOT;
		memcpy(slot, &type, 4);
		seal(slot, k, klen, master, 1);
		f = fopen(path, "wb");
		rc = f && fwrite(slots, SLOT, count, f) == (size_t) count ? SQLITE_OK : SQLITE_IOERR;
		if (f) fclose(f);
	}
	pthread_mutex_unlock(&keyFiles);
	if (rc == SQLITE_OK && !re) {
		strcpy(hex, "x'");
		for (int i = 0; i < 32; i++) sprintf(hex + 2 + i * 2, "%02x", master[i]);
		strcpy(hex + 66, "'");
		rc = sqlite3_key(d, hex, 67);
		pthread_mutex_lock(&mu);
		if (rc == SQLITE_OK) memcpy(masterOf(d, 1)->key, master, 32);
		pthread_mutex_unlock(&mu);
	}
	return rc;
}

/* Applies "<type>:<key>" as a key or a rekey (slotKey); a key is checked by reading the schema. */
static int applyKey(JNIEnv *env, sqlite3 *d, jbyteArray key, jint type, int re) {
	if (!d) return SQLITE_MISUSE;
	if (!key) return SQLITE_OK;
	jsize n = (*env)->GetArrayLength(env, key);
	char *k = malloc(n + 12);
	int len = sprintf(k, "%d:", type);
	(*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *) k + len);
	int rc = slotKey(d, k, len + n, type, re);
	free(k);
	/* a connection in use would answer the check from its page cache: it reads with the new key */
	if (rc == SQLITE_OK && !re)
		sqlite3_db_release_memory(d);
	if (rc == SQLITE_OK)
		rc = sqlite3_exec(d, "SELECT count(*) FROM sqlite_master", NULL, NULL, NULL);
	return rc;
}

static jintArray pair(JNIEnv *env, jint a, jint b) {
	jint v[2] = { a, b };
	jintArray r = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, r, 0, 2, v);
	return r;
}

JNIEXPORT jintArray JNICALL FN(encry_1sqlite3_1open)(JNIEnv *env, jclass c, jstring file, jint flags,
		jstring vfs, jbyteArray key, jint type) {
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	const char *v = vfs ? (*env)->GetStringUTFChars(env, vfs, NULL) : NULL;
	sqlite3 *d = NULL;
	int rc = sqlite3_open_v2(f, &d, flags, v);
	(*env)->ReleaseStringUTFChars(env, file, f);
	if (v) (*env)->ReleaseStringUTFChars(env, vfs, v);
	if (rc == SQLITE_OK) rc = applyKey(env, d, key, type, 0);
	if (rc != SQLITE_OK) {
		forget(d);
		sqlite3_close_v2(d);
		return pair(env, rc, 0);
	}
	return pair(env, rc, put(d));
}

JNIEXPORT jint JNICALL FN(sqlite3_1close)(JNIEnv *env, jclass c, jint db) {
	sqlite3 *d = take(db);
	forget(d);
	return sqlite3_close_v2(d);
}

JNIEXPORT jintArray JNICALL FN(sqlite3_1prepare)(JNIEnv *env, jclass c, jint db, jstring sql, jstring tail) {
	sqlite3_stmt *s = NULL;
	const jchar *q = (*env)->GetStringChars(env, sql, NULL);
	int rc = sqlite3_prepare16_v2(DB, q, (*env)->GetStringLength(env, sql) * 2, &s, NULL);
	(*env)->ReleaseStringChars(env, sql, q);
	return pair(env, rc, s ? put(s) : 0);
}

JNIEXPORT jint JNICALL FN(sqlite3_1bind_1text)(JNIEnv *env, jclass c, jint stmt, jint i, jstring value, jint type) {
	if (!value) return sqlite3_bind_null(ST, i);
	const jchar *t = (*env)->GetStringChars(env, value, NULL);
	int rc = sqlite3_bind_text16(ST, i, t, (*env)->GetStringLength(env, value) * 2, SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, value, t);
	return rc;
}

JNIEXPORT jint JNICALL FN(sqlite3_1bind_1blob)(JNIEnv *env, jclass c, jint stmt, jint i, jbyteArray value, jint type) {
	if (!value) return sqlite3_bind_null(ST, i);
	jbyte *b = (*env)->GetByteArrayElements(env, value, NULL);
	int rc = sqlite3_bind_blob(ST, i, b, (*env)->GetArrayLength(env, value), SQLITE_TRANSIENT);
	(*env)->ReleaseByteArrayElements(env, value, b, JNI_ABORT);
	return rc;
}

JNIEXPORT jint JNICALL FN(sqlite3_1bind_1int)(JNIEnv *env, jclass c, jint stmt, jint i, jint v) { return sqlite3_bind_int(ST, i, v); }
JNIEXPORT jint JNICALL FN(sqlite3_1bind_1int64)(JNIEnv *env, jclass c, jint stmt, jint i, jlong v) { return sqlite3_bind_int64(ST, i, v); }
JNIEXPORT jint JNICALL FN(sqlite3_1bind_1double)(JNIEnv *env, jclass c, jint stmt, jint i, jdouble v) { return sqlite3_bind_double(ST, i, v); }
JNIEXPORT jint JNICALL FN(sqlite3_1bind_1null)(JNIEnv *env, jclass c, jint stmt, jint i) { return sqlite3_bind_null(ST, i); }
JNIEXPORT jint JNICALL FN(sqlite3_1reset)(JNIEnv *env, jclass c, jint stmt) { return sqlite3_reset(ST); }
JNIEXPORT jint JNICALL FN(sqlite3_1step)(JNIEnv *env, jclass c, jint stmt) { return sqlite3_step(ST); }

JNIEXPORT jint JNICALL FN(sqlite3_1finalize)(JNIEnv *env, jclass c, jint stmt) {
	return sqlite3_finalize((sqlite3_stmt *) take(stmt));
}

JNIEXPORT jint JNICALL FN(sqlite3_1key)(JNIEnv *env, jclass c, jint db, jbyteArray key, jint type) { return applyKey(env, DB, key, type, 0); }
JNIEXPORT jint JNICALL FN(sqlite3_1rekey)(JNIEnv *env, jclass c, jint db, jbyteArray key, jint type) { return applyKey(env, DB, key, type, 1); }
JNIEXPORT jint JNICALL FN(sqlite3_1errcode)(JNIEnv *env, jclass c, jint db) { return sqlite3_errcode(DB); }
JNIEXPORT jint JNICALL FN(sqlite3_1column_1count)(JNIEnv *env, jclass c, jint stmt) { return sqlite3_column_count(ST); }

JNIEXPORT jstring JNICALL FN(sqlite3_1column_1name)(JNIEnv *env, jclass c, jint stmt, jint i) {
	const char *n = sqlite3_column_name(ST, i);
	return n ? (*env)->NewStringUTF(env, n) : NULL;
}

JNIEXPORT jint JNICALL FN(sqlite3_1column_1type)(JNIEnv *env, jclass c, jint stmt, jint i) { return sqlite3_column_type(ST, i); }
JNIEXPORT jlong JNICALL FN(sqlite3_1column_1int64)(JNIEnv *env, jclass c, jint stmt, jint i) { return sqlite3_column_int64(ST, i); }
JNIEXPORT jdouble JNICALL FN(sqlite3_1column_1double)(JNIEnv *env, jclass c, jint stmt, jint i) { return sqlite3_column_double(ST, i); }

JNIEXPORT jstring JNICALL FN(sqlite3_1column_1text)(JNIEnv *env, jclass c, jint stmt, jint i) {
	const jchar *t = sqlite3_column_text16(ST, i);
	return t ? (*env)->NewString(env, t, sqlite3_column_bytes16(ST, i) / 2) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(sqlite3_1column_1blob)(JNIEnv *env, jclass c, jint stmt, jint i) {
	const void *b = sqlite3_column_blob(ST, i);
	int n = sqlite3_column_bytes(ST, i);
	jbyteArray r = (*env)->NewByteArray(env, n);
	if (n) (*env)->SetByteArrayRegion(env, r, 0, n, b);
	return r;
}

/* SQLite itself answers a null handle with SQLITE_MISUSE except in these three. */
JNIEXPORT jlong JNICALL FN(sqlite3_1last_1insert_1rowid)(JNIEnv *env, jclass c, jint db) { return DB ? sqlite3_last_insert_rowid(DB) : 0; }
JNIEXPORT jint JNICALL FN(sqlite3_1changes)(JNIEnv *env, jclass c, jint db) { return DB ? sqlite3_changes(DB) : 0; }
JNIEXPORT jint JNICALL FN(sqlite3_1clear_1bindings)(JNIEnv *env, jclass c, jint stmt) { return ST ? sqlite3_clear_bindings(ST) : SQLITE_MISUSE; }
JNIEXPORT jint JNICALL FN(sqlite3_1bind_1parameter_1count)(JNIEnv *env, jclass c, jint stmt) { return sqlite3_bind_parameter_count(ST); }

/* The UTF-8 bytes of a Java string (String.getBytes("UTF-8")). */
static jbyteArray utf8(JNIEnv *env, jstring s) {
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	return (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL FN(Encry)(JNIEnv *env, jclass c, jstring data, jstring key, jstring iv, jstring type) {
	if (!data || !key || !iv || !type) return NULL;
	jbyteArray d = utf8(env, data), k = utf8(env, key);
	jsize dl = (*env)->GetArrayLength(env, d), kl = (*env)->GetArrayLength(env, k);
	const char *m = (*env)->GetStringUTFChars(env, iv, NULL), *e = (*env)->GetStringUTFChars(env, type, NULL);
	BIGNUM *n = NULL, *x = NULL;
	RSA *rsa = RSA_new();
	jstring r = NULL;
	if (BN_hex2bn(&n, m) && BN_hex2bn(&x, e) && RSA_set0_key(rsa, n, x, NULL)) {
		n = x = NULL;
		unsigned char *in = malloc(dl + kl + 1), *out = malloc(RSA_size(rsa));
		(*env)->GetByteArrayRegion(env, d, 0, dl, (jbyte *) in);
		in[dl] = '|';
		(*env)->GetByteArrayRegion(env, k, 0, kl, (jbyte *) in + dl + 1);
		int len = RSA_public_encrypt(dl + kl + 1, in, out, rsa, RSA_PKCS1_PADDING);
		if (len > 0) {
			char *hex = malloc(len * 2 + 1);
			for (int i = 0; i < len; i++) sprintf(hex + i * 2, "%02x", out[i]);
			r = (*env)->NewStringUTF(env, hex);
			free(hex);
		}
		free(in);
		free(out);
	}
	BN_free(n);
	BN_free(x);
	RSA_free(rsa);
	(*env)->ReleaseStringUTFChars(env, iv, m);
	(*env)->ReleaseStringUTFChars(env, type, e);
	return r;
}
