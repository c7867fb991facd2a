package com.torbevel.app.core.record

import java.io.File

/** Orders files by name. */
private val fileNameOrder: Comparator<File> = compareBy { it.name }
