/*
 * jrnfs: the native file-system helpers behind oracle.repos.services.file.FileService
 * (timestamps, permissions, the repository CRC, text-format aware file writes, symbolic
 * links) and ReposFolderMapping (a text-file store of workarea folder mappings).
 *
 * Linux/POSIX only. Data files live in the data folder: the folder last given to
 * setMappingOracleHome, else $ORACLE_HOME, else $HOME. The commit-frequency functions have
 * ReposFolderMapping hand its Oracle home over first, as its own methods do.
 *   jrnfs_mappings.txt    one mapping a line: uuid TAB wid TAB firid TAB folder TAB path TAB txtFmt
 *   jrnfs_commitfreq.txt  the stored commit frequency as a decimal number
 * File handles given to Java are the file descriptor plus one, so 0 never is a handle.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <jni.h>
#include "oracle_repos_services_file_FileService.h"
#include "oracle_repos_services_file_ReposFolderMapping.h"

#define UNUSED __attribute__((unused))

#define MAP_FILE "jrnfs_mappings.txt"
#define FREQ_FILE "jrnfs_commitfreq.txt"
#define DEFAULT_COMMIT_FREQ 10

/* OSFileWriteImp's txtFmt; any other value writes the bytes as they are */
enum { TXT_WIN = 1, TXT_UNX = 2 };

/* The errno of the last failure in this thread, 0 when there was none. */
static _Thread_local int g_errno;

/* Guards g_home and the data files. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_home;

static uint32_t g_crc_table[256];

static void record_error(void)
{
   g_errno = errno != 0 ? errno : EIO;
}

static void record_errno(int e)
{
   errno = e;
   record_error();
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm UNUSED, void *reserved UNUSED)
{
   for (uint32_t n = 0; n < 256; n++)
   {
      uint32_t c = n;
      for (int k = 0; k < 8; k++)
         c = (c & 1) ? 0xEDB88320u ^ (c >> 1) : c >> 1;
      g_crc_table[n] = c;
   }
   return JNI_VERSION_1_6;
}

/* ---------- Java strings ---------- */

/* The C strings of up to six jstring arguments, in the order given. */
typedef struct
{
   JNIEnv *env;
   int n;
   jstring js[6];
   const char *s[6];
} Strings;

static void strings_release(Strings *a)
{
   for (int i = 0; i < a->n; i++)
      (*a->env)->ReleaseStringUTFChars(a->env, a->js[i], a->s[i]);
   a->n = 0;
}

/* Gets n jstrings; false (error recorded) when one is null or can't be converted. */
static int strings_get(Strings *a, JNIEnv *env, int n, ...)
{
   va_list ap;
   a->env = env;
   a->n = 0;
   va_start(ap, n);
   for (int i = 0; i < n; i++)
   {
      jstring js = va_arg(ap, jstring);
      const char *s = js != NULL ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
      if (s == NULL)
      {
         record_errno(js == NULL ? EINVAL : ENOMEM);
         strings_release(a);
         break;
      }
      a->js[a->n] = js;
      a->s[a->n++] = s;
   }
   va_end(ap);
   return a->n == n;
}

/* A new String[n] of s, or NULL with an exception pending. */
static jobjectArray string_array(JNIEnv *env, const char *const *s, jsize n)
{
   jclass cls = (*env)->FindClass(env, "java/lang/String");
   jobjectArray arr = cls != NULL ? (*env)->NewObjectArray(env, n, cls, NULL) : NULL;
   for (jsize i = 0; arr != NULL && i < n; i++)
   {
      jstring js = (*env)->NewStringUTF(env, s[i]);
      if (js == NULL)
         return NULL;
      (*env)->SetObjectArrayElement(env, arr, i, js);
      (*env)->DeleteLocalRef(env, js);
   }
   return arr;
}

/* ---------- data files (called with g_lock held) ---------- */

/* The malloc'ed path of a file in the data folder, or NULL (error recorded). */
static char *data_path(const char *name)
{
   const char *dir = g_home;
   char *path;
   if (dir == NULL)
      dir = getenv("ORACLE_HOME");
   if (dir == NULL || *dir == '\0')
      dir = getenv("HOME");
   if (dir == NULL || *dir == '\0')
   {
      record_errno(ENOENT);
      return NULL;
   }
   if (asprintf(&path, "%s/%s", dir, name) < 0)
   {
      record_errno(ENOMEM);
      return NULL;
   }
   return path;
}

/* Replaces a data file with what fill writes, through a temp file renamed over it. */
static int save_data_file(const char *name, int (*fill)(FILE *, const void *), const void *arg)
{
   char *path = data_path(name);
   char *tmp = NULL;
   FILE *f;
   int ok = 0;
   if (path == NULL)
      return 0;
   if (asprintf(&tmp, "%s.%ld.tmp", path, (long)getpid()) < 0)
   {
      record_errno(ENOMEM);
      tmp = NULL;
   }
   else if ((f = fopen(tmp, "w")) == NULL)
      record_error();
   else
   {
      ok = fill(f, arg) && fflush(f) == 0;
      if (!ok)
         record_error();
      if (fclose(f) != 0 && ok)
      {
         record_error();
         ok = 0;
      }
      if (ok && rename(tmp, path) != 0)
      {
         record_error();
         ok = 0;
      }
      if (!ok)
         unlink(tmp);
   }
   free(tmp);
   free(path);
   return ok;
}

static int fill_commit_freq(FILE *f, const void *arg)
{
   return fprintf(f, "%d\n", *(const int *)arg) > 0;
}

/* ---------- the mapping store ---------- */

enum { F_UUID, F_WID, F_FIRID, F_FOLDER, F_PATH, F_TXTFMT, NFIELDS };

typedef struct
{
   char *buf;              /* owns the text all fields point into */
   char *f[NFIELDS];
} Mapping;

typedef struct
{
   Mapping *m;
   size_t n, cap;
} Store;

static void store_free(Store *s)
{
   for (size_t i = 0; i < s->n; i++)
      free(s->m[i].buf);
   free(s->m);
   s->m = NULL;
   s->n = s->cap = 0;
}

/* Appends m (the store takes its buffer); false (error recorded) when out of memory. */
static int store_push(Store *s, Mapping m)
{
   if (s->n == s->cap)
   {
      size_t cap = s->cap != 0 ? 2 * s->cap : 16;
      Mapping *p = realloc(s->m, cap * sizeof *p);
      if (p == NULL)
      {
         record_errno(ENOMEM);
         return 0;
      }
      s->m = p;
      s->cap = cap;
   }
   s->m[s->n++] = m;
   return 1;
}

/* Index of the mapping with that key, or -1. */
static long store_find(const Store *s, const char *uuid, const char *wid, const char *firid)
{
   for (size_t i = 0; i < s->n; i++)
   {
      const Mapping *m = &s->m[i];
      if (strcmp(m->f[F_UUID], uuid) == 0 && strcmp(m->f[F_WID], wid) == 0 &&
          strcmp(m->f[F_FIRID], firid) == 0)
         return (long)i;
   }
   return -1;
}

/* Makes a mapping from a stored line (without its LF); m takes over line. Missing fields are "". */
static Mapping mapping_parse(char *line)
{
   Mapping m;
   char *p = line;
   m.buf = line;
   for (int i = 0; i < NFIELDS; i++)
   {
      char *end = p + strcspn(p, "\t");
      m.f[i] = p;
      if (*end == '\t')
      {
         *end = '\0';
         p = end + 1;
      }
      else
         p = end;
   }
   return m;
}

/* Makes a mapping holding copies of the fields; false (error recorded) when out of memory. */
static int mapping_new(Mapping *m, const char *const *fields)
{
   size_t len = 0;
   char *p;
   for (int i = 0; i < NFIELDS; i++)
      len += strlen(fields[i]) + 1;
   if ((m->buf = p = malloc(len)) == NULL)
   {
      record_errno(ENOMEM);
      return 0;
   }
   for (int i = 0; i < NFIELDS; i++)
   {
      m->f[i] = p;
      p = stpcpy(p, fields[i]) + 1;
   }
   return 1;
}

/* Reads the mappings file into s; a missing file is an empty store. False (error recorded) on failure. */
static int store_load(Store *s)
{
   char *path = data_path(MAP_FILE);
   char *line = NULL;
   size_t cap = 0;
   ssize_t len;
   FILE *f;
   int ok = 1;
   memset(s, 0, sizeof *s);
   if (path == NULL)
      return 0;
   f = fopen(path, "r");
   free(path);
   if (f == NULL)
   {
      if (errno == ENOENT)
         return 1;
      record_error();
      return 0;
   }
   while (ok && (len = getline(&line, &cap, f)) >= 0)
   {
      if (len > 0 && line[len - 1] == '\n')
         line[--len] = '\0';
      if (len == 0)
         continue;
      ok = store_push(s, mapping_parse(line));
      if (ok)
      {
         line = NULL;   /* now owned by the store */
         cap = 0;
      }
   }
   if (ok && ferror(f))
   {
      record_error();
      ok = 0;
   }
   free(line);
   fclose(f);
   if (!ok)
      store_free(s);
   return ok;
}

static int fill_mappings(FILE *f, const void *arg)
{
   const Store *s = arg;
   for (size_t i = 0; i < s->n; i++)
   {
      for (int k = 0; k < NFIELDS; k++)
      {
         fputs(s->m[i].f[k], f);
         putc(k + 1 < NFIELDS ? '\t' : '\n', f);
      }
   }
   return !ferror(f);
}

static int store_save(const Store *s)
{
   return save_data_file(MAP_FILE, fill_mappings, s);
}

/* Removes every mapping of repository uuid and, unless wid is NULL, workarea wid; then saves. */
static jboolean remove_mappings(JNIEnv *env, jstring juuid, jstring jwid, int by_wid)
{
   Strings a;
   Store s;
   int ok = 0;
   if (!strings_get(&a, env, by_wid ? 2 : 1, juuid, jwid))
      return JNI_FALSE;
   pthread_mutex_lock(&g_lock);
   if (store_load(&s))
   {
      size_t kept = 0;
      for (size_t i = 0; i < s.n; i++)
      {
         Mapping *m = &s.m[i];
         if (strcmp(m->f[F_UUID], a.s[0]) == 0 && (!by_wid || strcmp(m->f[F_WID], a.s[1]) == 0))
            free(m->buf);
         else
            s.m[kept++] = *m;
      }
      s.n = kept;
      ok = store_save(&s);
      store_free(&s);
   }
   pthread_mutex_unlock(&g_lock);
   strings_release(&a);
   return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------- FileService ---------- */

JNIEXPORT void JNICALL Java_oracle_repos_services_file_FileService_setTimestamp
   (JNIEnv *env, jclass cls UNUSED, jstring jpath, jlong millis)
{
   Strings a;
   struct timespec ts[2];
   if (!strings_get(&a, env, 1, jpath))
      return;
   ts[0].tv_sec = 0;
   ts[0].tv_nsec = UTIME_OMIT;
   ts[1].tv_sec = (time_t)(millis / 1000);
   ts[1].tv_nsec = (long)(millis % 1000) * 1000000L;
   if (ts[1].tv_nsec < 0)
   {
      ts[1].tv_sec--;
      ts[1].tv_nsec += 1000000000L;
   }
   if (utimensat(AT_FDCWD, a.s[0], ts, 0) != 0)
      record_error();
   strings_release(&a);
}

/* Clears the bits in clear and sets the bits in set of the path's permissions. */
static jboolean change_mode(JNIEnv *env, jstring jpath, mode_t clear, mode_t set)
{
   Strings a;
   struct stat st;
   int ok;
   if (!strings_get(&a, env, 1, jpath))
      return JNI_FALSE;
   ok = stat(a.s[0], &st) == 0 && chmod(a.s[0], ((st.st_mode & 07777) & ~clear) | set) == 0;
   if (!ok)
      record_error();
   strings_release(&a);
   return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_FileService_setReadOnly
   (JNIEnv *env, jclass cls UNUSED, jstring jpath)
{
   return change_mode(env, jpath, S_IWUSR | S_IWGRP | S_IWOTH, 0);
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_FileService_setReadWrite
   (JNIEnv *env, jclass cls UNUSED, jstring jpath)
{
   return change_mode(env, jpath, 0, S_IWUSR);
}

/* Calls ReposFolderMapping.setNativeOraHome, so that the stored commit frequency lives in the
 * mappings' data folder whatever order the calls come in. 0 with a Java exception pending. */
static int hand_oracle_home(JNIEnv *env)
{
   jclass c = (*env)->FindClass(env, "oracle/repos/services/file/ReposFolderMapping");
   jmethodID m;
   if (c == NULL || (m = (*env)->GetStaticMethodID(env, c, "setNativeOraHome", "()V")) == NULL)
      return 0;
   (*env)->CallStaticVoidMethod(env, c, m);
   return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_FileService_setStoredCommitFreq
   (JNIEnv *env, jclass cls UNUSED, jint freq)
{
   int n = freq;
   int ok;
   if (!hand_oracle_home(env))
      return JNI_FALSE;
   pthread_mutex_lock(&g_lock);
   ok = save_data_file(FREQ_FILE, fill_commit_freq, &n);
   pthread_mutex_unlock(&g_lock);
   return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_oracle_repos_services_file_FileService_getStoredCommitFreq
   (JNIEnv *env, jclass cls UNUSED)
{
   int freq = DEFAULT_COMMIT_FREQ;
   char *path;
   FILE *f;
   if (!hand_oracle_home(env))
      return freq;
   pthread_mutex_lock(&g_lock);
   path = data_path(FREQ_FILE);
   if (path != NULL && (f = fopen(path, "r")) != NULL)
   {
      if (fscanf(f, "%d", &freq) != 1)
         freq = DEFAULT_COMMIT_FREQ;
      fclose(f);
   }
   free(path);
   pthread_mutex_unlock(&g_lock);
   return freq;
}

/* CRC-32 (as zlib's crc32) continued from crc over the first len bytes, skipping every CR. */
JNIEXPORT jlong JNICALL Java_oracle_repos_services_file_FileService_ReposCRC
   (JNIEnv *env, jclass cls UNUSED, jlong crc, jbyteArray buf, jint len)
{
   uint32_t c = (uint32_t)crc ^ 0xFFFFFFFFu;
   const unsigned char *p;
   if (buf == NULL || len <= 0)
      return (jlong)(uint32_t)crc;
   if (len > (*env)->GetArrayLength(env, buf))
      len = (*env)->GetArrayLength(env, buf);
   p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
   if (p == NULL)
      return (jlong)(uint32_t)crc;
   for (jint i = 0; i < len; i++)
   {
      if (p[i] != '\r')
         c = g_crc_table[(c ^ p[i]) & 0xFF] ^ (c >> 8);
   }
   (*env)->ReleasePrimitiveArrayCritical(env, buf, (void *)p, JNI_ABORT);
   return (jlong)(c ^ 0xFFFFFFFFu);
}

JNIEXPORT jstring JNICALL Java_oracle_repos_services_file_FileService_OSFileError
   (JNIEnv *env, jclass cls UNUSED)
{
   char buf[256];
   if (g_errno == 0)
      return NULL;
   return (*env)->NewStringUTF(env, strerror_r(g_errno, buf, sizeof buf));
}

JNIEXPORT jstring JNICALL Java_oracle_repos_services_file_FileService_GetTempDir
   (JNIEnv *env, jclass cls UNUSED)
{
   const char *dir = getenv("TMPDIR");
   return (*env)->NewStringUTF(env, dir != NULL && *dir != '\0' ? dir : "/tmp");
}

JNIEXPORT jint JNICALL Java_oracle_repos_services_file_FileService_IsSymbolicLnk
   (JNIEnv *env, jclass cls UNUSED, jstring jpath)
{
   Strings a;
   struct stat st;
   int rc;
   if (!strings_get(&a, env, 1, jpath))
      return -1;
   if (lstat(a.s[0], &st) != 0)
   {
      record_error();
      rc = -1;
   }
   else
      rc = S_ISLNK(st.st_mode) ? 1 : 0;
   strings_release(&a);
   return rc;
}

JNIEXPORT jint JNICALL Java_oracle_repos_services_file_FileService_OSFileOpenImp
   (JNIEnv *env, jclass cls UNUSED, jstring jpath)
{
   Strings a;
   int fd;
   if (!strings_get(&a, env, 1, jpath))
      return 0;
   fd = open(a.s[0], O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
   if (fd < 0)
      record_error();
   strings_release(&a);
   return fd + 1;
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_FileService_OSFileCloseImp
   (JNIEnv *env UNUSED, jclass cls UNUSED, jint hFile)
{
   if (hFile <= 0)
   {
      record_errno(EBADF);
      return JNI_FALSE;
   }
   if (close(hFile - 1) != 0)
   {
      record_error();
      return JNI_FALSE;
   }
   return JNI_TRUE;
}

static int write_all(int fd, const unsigned char *p, size_t n)
{
   while (n > 0)
   {
      ssize_t w = write(fd, p, n);
      if (w < 0 && errno == EINTR)
         continue;
      if (w <= 0)
         return 0;
      p += w;
      n -= (size_t)w;
   }
   return 1;
}

/*
 * Writes b[off..off+len) converting line ends for txtFmt. nLastChar is what the previous call
 * returned (0 on the first): 0x100 | the last input byte, so a CR/LF pair split over two calls
 * is still seen as one. Returns the same encoding for this call's last byte, 0 on failure.
 */
JNIEXPORT jint JNICALL Java_oracle_repos_services_file_FileService_OSFileWriteImp
   (JNIEnv *env, jclass cls UNUSED, jint hFile, jbyteArray b, jint off, jint len,
    jint txtFmt, jint nLastChar)
{
   int prev = (nLastChar & 0x100) ? (nLastChar & 0xFF) : -1;
   unsigned char *in, *out;
   size_t n = 0;
   int seek_back = 0, ok;
   jint last;
   if (b == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, b) - len)
   {
      record_errno(EINVAL);
      return 0;
   }
   if (len == 0)
      return nLastChar != 0 ? nLastChar : 0x100;
   /* the input, then room for the output: at most two bytes per input byte */
   if ((in = malloc(3 * (size_t)len)) == NULL)
   {
      record_errno(ENOMEM);
      return 0;
   }
   out = in + len;
   (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)in);
   for (jint i = 0; i < len; i++)
   {
      unsigned char c = in[i];
      if (c == '\n' && txtFmt == TXT_WIN && prev != '\r')
         out[n++] = '\r';
      else if (c == '\n' && txtFmt == TXT_UNX && prev == '\r')
      {
         if (n > 0)
            n--;            /* drop the CR buffered just before */
         else
            seek_back = 1;  /* the CR ended the previous call: write the LF over it */
      }
      out[n++] = c;
      prev = c;
   }
   ok = (!seek_back || lseek(hFile - 1, -1, SEEK_CUR) >= 0) && write_all(hFile - 1, out, n);
   if (!ok)
      record_error();
   last = in[len - 1] | 0x100;
   free(in);
   return ok ? last : 0;
}

/* ---------- ReposFolderMapping ---------- */

JNIEXPORT void JNICALL Java_oracle_repos_services_file_ReposFolderMapping_setMappingOracleHome
   (JNIEnv *env, jclass cls UNUSED, jstring jhome)
{
   Strings a;
   int have = jhome != NULL && strings_get(&a, env, 1, jhome);
   pthread_mutex_lock(&g_lock);
   free(g_home);
   g_home = have && a.s[0][0] != '\0' ? strdup(a.s[0]) : NULL;
   pthread_mutex_unlock(&g_lock);
   if (have)
      strings_release(&a);
}

JNIEXPORT jobjectArray JNICALL Java_oracle_repos_services_file_ReposFolderMapping_getMappingImpl
   (JNIEnv *env, jclass cls UNUSED, jstring jfirid, jstring juuid, jstring jwid)
{
   Strings a;
   Store s;
   jobjectArray result = NULL;
   if (!strings_get(&a, env, 3, juuid, jwid, jfirid))
      return NULL;
   pthread_mutex_lock(&g_lock);
   if (store_load(&s))
   {
      long i = store_find(&s, a.s[0], a.s[1], a.s[2]);
      if (i >= 0)
      {
         const Mapping *m = &s.m[i];
         const char *v[4] = { m->f[F_FIRID], m->f[F_FOLDER], m->f[F_PATH], m->f[F_TXTFMT] };
         result = string_array(env, v, 4);
      }
      store_free(&s);
   }
   pthread_mutex_unlock(&g_lock);
   strings_release(&a);
   return result;
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_ReposFolderMapping_setMappingImpl
   (JNIEnv *env, jclass cls UNUSED, jstring jfirid, jstring jpath, jstring juuid, jstring jwid,
    jstring jfolder, jstring jtxtfmt)
{
   Strings a;
   Store s;
   Mapping m;
   int ok = 0;
   /* in field order, so a.s is the new mapping's fields */
   if (!strings_get(&a, env, NFIELDS, juuid, jwid, jfirid, jfolder, jpath, jtxtfmt))
      return JNI_FALSE;
   pthread_mutex_lock(&g_lock);
   if (store_load(&s))
   {
      if (mapping_new(&m, a.s))
      {
         long i = store_find(&s, a.s[F_UUID], a.s[F_WID], a.s[F_FIRID]);
         if (i >= 0)
         {
            free(s.m[i].buf);
            s.m[i] = m;
            ok = 1;
         }
         else if (!(ok = store_push(&s, m)))
            free(m.buf);
         ok = ok && store_save(&s);
      }
      store_free(&s);
   }
   pthread_mutex_unlock(&g_lock);
   strings_release(&a);
   return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_oracle_repos_services_file_ReposFolderMapping_getAllMappingKeysImpl
   (JNIEnv *env, jclass cls UNUSED, jstring juuid, jstring jwid)
{
   Strings a;
   Store s;
   jobjectArray result = NULL;
   if (!strings_get(&a, env, 2, juuid, jwid))
      return NULL;
   pthread_mutex_lock(&g_lock);
   if (store_load(&s))
   {
      const char **keys = malloc((s.n + 1) * sizeof *keys);
      jsize n = 0;
      for (size_t i = 0; keys != NULL && i < s.n; i++)
      {
         if (strcmp(s.m[i].f[F_UUID], a.s[0]) == 0 && strcmp(s.m[i].f[F_WID], a.s[1]) == 0)
            keys[n++] = s.m[i].f[F_FIRID];
      }
      if (n > 0)
         result = string_array(env, keys, n);
      free(keys);
      store_free(&s);
   }
   pthread_mutex_unlock(&g_lock);
   strings_release(&a);
   return result;
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_ReposFolderMapping_removeMappingKeyImpl
   (JNIEnv *env, jclass cls UNUSED, jstring jfirid, jstring juuid, jstring jwid)
{
   Strings a;
   Store s;
   int ok = 0;
   if (!strings_get(&a, env, 3, juuid, jwid, jfirid))
      return JNI_FALSE;
   pthread_mutex_lock(&g_lock);
   if (store_load(&s))
   {
      long i = store_find(&s, a.s[0], a.s[1], a.s[2]);
      if (i >= 0)
      {
         free(s.m[i].buf);
         memmove(&s.m[i], &s.m[i + 1], (s.n - (size_t)i - 1) * sizeof *s.m);
         s.n--;
         ok = store_save(&s);
      }
      store_free(&s);
   }
   pthread_mutex_unlock(&g_lock);
   strings_release(&a);
   return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_ReposFolderMapping_removeAllMappingKeysImpl
   (JNIEnv *env, jclass cls UNUSED, jstring juuid, jstring jwid)
{
   return remove_mappings(env, juuid, jwid, 1);
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_ReposFolderMapping_removeWorkareaMappingImpl
   (JNIEnv *env, jclass cls UNUSED, jstring juuid, jstring jwid)
{
   return remove_mappings(env, juuid, jwid, 1);
}

JNIEXPORT jboolean JNICALL Java_oracle_repos_services_file_ReposFolderMapping_removeAllWorkareaMappingsImpl
   (JNIEnv *env, jclass cls UNUSED, jstring juuid)
{
   return remove_mappings(env, juuid, NULL, 0);
}
