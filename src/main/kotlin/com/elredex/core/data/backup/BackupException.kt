package com.elredex.core.data.backup

/** Why a backup file could not be read. */
sealed class BackupException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The password is wrong or the file was changed (the authentication tag does not match). */
    class WrongPasswordOrCorrupt(cause: Throwable? = null) : BackupException("wrong password or damaged backup", cause)

    /** The bytes are not a backup container, or its content cannot be read. */
    class InvalidFormat(cause: Throwable? = null) : BackupException("not a backup file", cause)

    /** The container has a version newer than this app reads. */
    class UnsupportedVersion(version: Int) : BackupException("backup version $version is not supported")
}
