package com.elredex.desktop.ui.settings

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a backup file off the UI thread. */
internal suspend fun readBackupFile(file: File) = withContext(Dispatchers.IO) { file.readBytes() }
