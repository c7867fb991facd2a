package com.torbevel.app.core.update

import java.io.IOException

/**
 * 下载完成后的文件哈希与 update.json 声明不一致时抛出。
 */
class HashMismatchException(message: String) : IOException(message)
