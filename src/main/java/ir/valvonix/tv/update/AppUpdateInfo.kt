package ir.valvonix.tv.update

/** Description of an app update. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
) {
    // Only a version code above 61 with a non-blank APK URL counts as available.
    val available: Boolean get() = versionCode > 61 && apkUrl.isNotBlank()
}
