/*
 * Stand-in for the native Cocos2d-x game, libgame.so (not in the project). Every native method the
 * Java side declares is here: it records its name and arguments, which a test reads through
 * org.cocos2dx.lib.GameCalls.take(), and a native that returns a value returns a plain one.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t used = 0, size = 0;

static void append(const char *text) {
    size_t n = strlen(text);
    if (used + n + 1 > size) {
        size = (used + n + 1) * 2;
        calls = realloc(calls, size);
    }
    memcpy(calls + used, text, n + 1);
    used += n;
}

static void append_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        append("null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    append(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Records name(args): fmt has a letter an argument, s String, S String[], i int, j long,
 * z boolean, f float, d double. */
static void rec(JNIEnv *env, const char *name, const char *fmt, ...) {
    char number[64];
    va_list args;
    va_start(args, fmt);
    pthread_mutex_lock(&lock);
    append(name);
    append("(");
    for (const char *f = fmt; *f; f++) {
        if (f != fmt) append(", ");
        switch (*f) {
        case 's': append_string(env, va_arg(args, jstring)); break;
        case 'S': {
            jobjectArray array = va_arg(args, jobjectArray);
            jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
            append("[");
            for (jsize k = 0; k < n; k++) {
                if (k) append(", ");
                jstring item = (*env)->GetObjectArrayElement(env, array, k);
                append_string(env, item);
                (*env)->DeleteLocalRef(env, item);
            }
            append("]");
            break;
        }
        case 'i': snprintf(number, sizeof number, "%d", va_arg(args, int)); append(number); break;
        case 'j': snprintf(number, sizeof number, "%lld", (long long) va_arg(args, jlong)); append(number); break;
        case 'z': append(va_arg(args, int) ? "true" : "false"); break;
        case 'f': snprintf(number, sizeof number, "%g", va_arg(args, double)); append(number); break;
        case 'd': snprintf(number, sizeof number, "%.15g", va_arg(args, double)); append(number); break;
        }
    }
    append(")\n");
    pthread_mutex_unlock(&lock);
    va_end(args);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_GameCalls_take(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, calls ? calls : "");
    used = 0;
    if (calls) calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

/* com.ralvenix.utils.PlatformUtils */
JNIEXPORT jstring JNICALL Java_com_ralvenix_utils_PlatformUtils_tr(JNIEnv *e, jclass c, jstring key) {
    rec(e, "tr", "s", key);
    return key;
}
FN(com_ralvenix_utils_PlatformUtils, postNotification)(JNIEnv *e, jclass c, jstring a) { rec(e, "postNotification", "s", a); }
FN(com_ralvenix_utils_PlatformUtils, fireNativeEvent)(JNIEnv *e, jclass c, jstring a) { rec(e, "fireNativeEvent", "s", a); }
FN(com_ralvenix_utils_PlatformUtils, saveTutorialConfigNative)(JNIEnv *e, jclass c, jboolean a) { rec(e, "saveTutorialConfigNative", "z", a); }
FN(com_ralvenix_utils_PlatformUtils, onApplicationWillEnterForeground)(JNIEnv *e, jclass c) { rec(e, "onApplicationWillEnterForeground", ""); }
FN(com_ralvenix_utils_PlatformUtils, onApplicationDidEnterBackground)(JNIEnv *e, jclass c) { rec(e, "onApplicationDidEnterBackground", ""); }

/* com.ralvenix.ad.RAdvert */
FN(com_ralvenix_ad_RAdvert, setChanceToShowBannerOnStart)(JNIEnv *e, jclass c, jint a) { rec(e, "setChanceToShowBannerOnStart", "i", a); }
FN(com_ralvenix_ad_RAdvert, upgradeOptionIsAvailable)(JNIEnv *e, jclass c, jboolean a) { rec(e, "upgradeOptionIsAvailable", "z", a); }

/* com.ralvenix.ad.internal.BannersPendingRequest */
FN(com_ralvenix_ad_internal_BannersPendingRequest, requestHasResult)(JNIEnv *e, jobject o, jstring a, jboolean b) { rec(e, "requestHasResult", "sz", a, b); }
FN(com_ralvenix_ad_internal_BannersPendingRequest, advertClosedByUser)(JNIEnv *e, jobject o, jstring a) { rec(e, "advertClosedByUser", "s", a); }

/* com.ralvenix.inapp.PurchaseManager */
FN(com_ralvenix_inapp_PurchaseManager, purchaseComeFromDeepLinking)(JNIEnv *e, jclass c, jstring a, jstring b) { rec(e, "purchaseComeFromDeepLinking", "ss", a, b); }
FN(com_ralvenix_inapp_PurchaseManager, failedToProcessPurchase)(JNIEnv *e, jclass c, jstring a) { rec(e, "failedToProcessPurchase", "s", a); }
FN(com_ralvenix_inapp_PurchaseManager, purchaseCompleted)(JNIEnv *e, jclass c) { rec(e, "purchaseCompleted", ""); }

/* com.ralvenix.data.PaywallConfig */
FN(com_ralvenix_data_PaywallConfig, saveDefaultSubscriptionString)(JNIEnv *e, jclass c, jstring a) { rec(e, "saveDefaultSubscriptionString", "s", a); }
FN(com_ralvenix_data_PaywallConfig, savePaywallConfigNative)(JNIEnv *e, jclass c, jstring a, jstring b, jboolean d, jboolean f, jstring g, jstring h, jobjectArray i) { rec(e, "savePaywallConfigNative", "sszzssS", a, b, d, f, g, h, i); }
FN(com_ralvenix_data_PaywallConfig, saveSubscribtionsNative)(JNIEnv *e, jclass c, jobjectArray a, jobjectArray b) { rec(e, "saveSubscribtionsNative", "SS", a, b); }

/* com.ralvenix.picker */
FN(com_ralvenix_picker_InchesPickerDialogFragment, didPickInches)(JNIEnv *e, jclass c, jint a) { rec(e, "didPickInches", "i", a); }
FN(com_ralvenix_picker_TimePickerFragment, didPickTime)(JNIEnv *e, jclass c, jint a) { rec(e, "didPickTime", "i", a); }
FN(com_ralvenix_picker_CmPickerDialogFragment, didPickNumber)(JNIEnv *e, jclass c, jint a) { rec(e, "didPickNumber", "i", a); }
FN(com_ralvenix_picker_WeightPickerDialogFragment, didPickDecimal)(JNIEnv *e, jclass c, jfloat a) { rec(e, "didPickDecimal", "f", (double) a); }
FN(com_ralvenix_picker_AndroidPickers, setDateNative)(JNIEnv *e, jclass c, jdouble a) { rec(e, "setDateNative", "d", a); }
FN(com_ralvenix_picker_AndroidPickers, setGenderNative)(JNIEnv *e, jclass c, jint a) { rec(e, "setGenderNative", "i", a); }
FN(com_ralvenix_picker_AndroidPickers, setHeightNative)(JNIEnv *e, jclass c, jfloat a, jint b) { rec(e, "setHeightNative", "fi", (double) a, b); }
FN(com_ralvenix_picker_AndroidPickers, setWeightNative)(JNIEnv *e, jclass c, jfloat a, jint b) { rec(e, "setWeightNative", "fi", (double) a, b); }
FN(com_ralvenix_picker_AndroidPickers, onCancel)(JNIEnv *e, jclass c) { rec(e, "onCancel", ""); }

/* com.ralvenix.utils */
FN(com_ralvenix_utils_HttpDownloadUtility, loadingStarted)(JNIEnv *e, jclass c, jstring a, jint b) { rec(e, "loadingStarted", "si", a, b); }
FN(com_ralvenix_utils_HttpDownloadUtility, loadingCompleted)(JNIEnv *e, jclass c, jstring a, jboolean b) { rec(e, "loadingCompleted", "sz", a, b); }
FN(com_ralvenix_utils_HttpDownloadUtility, loadingInProgress)(JNIEnv *e, jclass c, jint a, jint b, jint d) { rec(e, "loadingInProgress", "iii", a, b, d); }
FN(com_ralvenix_utils_PhotoUtils, photoTaken)(JNIEnv *e, jclass c) { rec(e, "photoTaken", ""); }
JNIEXPORT jstring JNICALL Java_com_ralvenix_utils_SoundsAndroid_getCurrentLocaleString(JNIEnv *e, jclass c) {
    rec(e, "getCurrentLocaleString", "");
    return (*e)->NewStringUTF(e, "en");
}
FN(com_ralvenix_utils_SoundsAndroid, musicChanged)(JNIEnv *e, jclass c) { rec(e, "musicChanged", ""); }
FN(com_ralvenix_utils_SoundsAndroid, audioStopped)(JNIEnv *e, jclass c) { rec(e, "audioStopped", ""); }
FN(com_ralvenix_utils_HealthKitWorker, notifyProfileRead)(JNIEnv *e, jclass c) { rec(e, "notifyProfileRead", ""); }
FN(com_ralvenix_utils_HealthKitWorker, notifyConnected)(JNIEnv *e, jclass c) { rec(e, "notifyConnected", ""); }
FN(com_ralvenix_utils_GpsUtils, locationChanged)(JNIEnv *e, jclass c) { rec(e, "locationChanged", ""); }
FN(com_ralvenix_utils_RCustomerService, postSigninResult)(JNIEnv *e, jclass c, jint a) { rec(e, "postSigninResult", "i", a); }
FN(com_ralvenix_utils_RCustomerService, postSignupResult)(JNIEnv *e, jclass c, jint a) { rec(e, "postSignupResult", "i", a); }
FN(com_ralvenix_utils_RCustomerService, serverConnectionFail)(JNIEnv *e, jclass c) { rec(e, "serverConnectionFail", ""); }
/* com.ralvenix.utils: Facebook and the service logins */
FN(com_ralvenix_utils_FacebookHelper, fbLoggedIn)(JNIEnv *e, jclass c) { rec(e, "fbLoggedIn", ""); }
FN(com_ralvenix_utils_FacebookHelper, fbLoginCanceled)(JNIEnv *e, jclass c) { rec(e, "fbLoginCanceled", ""); }
FN(com_ralvenix_utils_FacebookHelper, fbLoginFailed)(JNIEnv *e, jclass c) { rec(e, "fbLoginFailed", ""); }
FN(com_ralvenix_utils_FacebookHelper, fbPostCompleted)(JNIEnv *e, jclass c, jboolean a) { rec(e, "fbPostCompleted", "z", a); }
FN(com_ralvenix_utils_TwitterHelper, twitterLoggedIn)(JNIEnv *e, jclass c) { rec(e, "twitterLoggedIn", ""); }
FN(com_ralvenix_utils_TwitterHelper, twitterFailedLoggedIn)(JNIEnv *e, jclass c) { rec(e, "twitterFailedLoggedIn", ""); }
FN(com_ralvenix_utils_MMRHelper, mmrLoggedIn)(JNIEnv *e, jclass c) { rec(e, "mmrLoggedIn", ""); }
FN(com_ralvenix_utils_MMRHelper, mmrFailedLoggedIn)(JNIEnv *e, jclass c) { rec(e, "mmrFailedLoggedIn", ""); }
FN(com_ralvenix_utils_FitbitHelper, fitbitAuthorized)(JNIEnv *e, jclass c, jstring a) { rec(e, "fitbitAuthorized", "s", a); }
FN(com_ralvenix_utils_FitbitHelper, fitbitLoggedIn)(JNIEnv *e, jclass c) { rec(e, "fitbitLoggedIn", ""); }
FN(com_ralvenix_utils_FitbitHelper, fitbitFailedLoggedIn)(JNIEnv *e, jclass c) { rec(e, "fitbitFailedLoggedIn", ""); }
FN(com_ralvenix_utils_RunkeeperHelper, rkLoggedIn)(JNIEnv *e, jclass c) { rec(e, "rkLoggedIn", ""); }
FN(com_ralvenix_utils_RunkeeperHelper, rkFailedLoggedIn)(JNIEnv *e, jclass c) { rec(e, "rkFailedLoggedIn", ""); }
