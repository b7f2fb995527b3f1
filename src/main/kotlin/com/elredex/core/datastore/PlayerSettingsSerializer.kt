@file:OptIn(ExperimentalSerializationApi::class)
@file:UseSerializers(SubtitleStyleSerializer::class)

package com.elredex.core.datastore

import com.elredex.core.model.PlayerSettings
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.UseSerializers

/** Writes [PlayerSettings] into the preferences JSON; missing fields read as their defaults. */
@Serializer(forClass = PlayerSettings::class)
object PlayerSettingsSerializer : KSerializer<PlayerSettings>
