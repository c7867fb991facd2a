package com.torbevel.app.core.analysis

/** 段文件没有音频轨时抛出。 */
class NoAudioTrackException(fileName: String) :
    IllegalStateException("段文件无音频轨: $fileName")
