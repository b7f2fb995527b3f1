package com.elredex.desktop.app

import com.elredex.core.network.update.AvailableRelease
import java.io.File

/** State of the in-app update flow. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    /** A newer release exists, described by [release]. */
    data class Available(val release: AvailableRelease) : UpdateState
    /**
     * Being a data class, each different progress value gives a new state that is not equal to the
     * previous one.
     */
    data class Downloading(val progress: Float) : UpdateState
    data class ReadyToInstall(val file: File) : UpdateState
    data object Installing : UpdateState
    data object Installed : UpdateState
    /** A command for the user to run by hand. */
    data class ManualCommand(val command: String) : UpdateState
    /**
     * Carries a message describing why the update flow failed.
     */
    data class Error(val message: String) : UpdateState
}
