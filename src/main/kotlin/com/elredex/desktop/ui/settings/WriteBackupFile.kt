package com.elredex.desktop.ui.settings

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the encoded backup to disk off the UI thread. */
internal suspend fun writeBackupFile(
    target: File,
    bytes: ByteArray,
) = withContext(Dispatchers.IO) { target.writeBytes(bytes) }
