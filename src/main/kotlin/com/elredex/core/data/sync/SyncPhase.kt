package com.elredex.core.data.sync

/** The step a running sync is in; the declaration order is the order a sync runs them. */
enum class SyncPhase { CONNECTING, CHANNELS, MOVIES, SERIES, EPG, CLEANUP }
