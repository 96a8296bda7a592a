package ir.valvonix.tv.update

import ir.valvonix.tv.BuildConfig

/** Description of an app update. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
) {
    // Only a version code above this build's with a non-blank APK URL counts as available.
    val available: Boolean get() = versionCode > BuildConfig.VERSION_CODE && apkUrl.isNotBlank()
}
