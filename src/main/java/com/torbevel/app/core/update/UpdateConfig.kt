package com.torbevel.app.core.update

/**
 * APK 远程升级功能常量。
 */
object UpdateConfig {

    /** 更新清单 URL（HTTPS）。 */
    const val MANIFEST_URL = "https://updates.example/update.json"

    /**
     * 实际请求的清单 URL：系统属性 torbevel.updateManifestUrl 可把它指向本机（如 stubs/ 的替身服务），
     * 未设置时为 [MANIFEST_URL]。
     */
    val manifestUrl: String get() = System.getProperty("torbevel.updateManifestUrl") ?: MANIFEST_URL

    /** 清单 / APK 网络超时。 */
    const val CONNECT_TIMEOUT_MS: Int = 10_000
    const val READ_TIMEOUT_MS: Int = 10_000

    /** 轮询下载进度的间隔。 */
    const val PROGRESS_POLL_INTERVAL_MS: Long = 500

    /** 自动更新检查顺延时间（ms）。 */
    const val SILENT_CHECK_DELAY_MS: Long = 4_000L

    /** APK 下载缓存子目录与 FileProvider 文件名。 */
    const val UPDATE_DIR: String = "update"
    /**
     * The FileProvider only grants install access to files under its configured paths, so this
     * directory and name must stay inside the provider's paths configuration.
     */
    const val APK_FILE_NAME: String = "noise_evidence_update.apk"

    /** 安装所用 FileProvider authority（须与 manifest 的 provider android:authorities 一致）。 */
    const val FILE_PROVIDER_AUTHORITY: String = "com.torbevel.app.fileprovider"

    /** 安装 Intent 的 MIME 类型。 */
    const val APK_MIME: String = "application/vnd.android.package-archive"
}
