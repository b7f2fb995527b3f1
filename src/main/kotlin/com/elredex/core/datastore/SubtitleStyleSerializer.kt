@file:OptIn(ExperimentalSerializationApi::class)

package com.elredex.core.datastore

import com.elredex.core.model.SubtitleStyle
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer

/** Writes [SubtitleStyle] inside the stored player settings. */
@Serializer(forClass = SubtitleStyle::class)
object SubtitleStyleSerializer : KSerializer<SubtitleStyle>
