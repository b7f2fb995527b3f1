package com.elredex.desktop.app

import java.io.File

/** Wie fetchSegment, Zieldatei aus Track-Tag und Segmentindex (`<tag><index>.seg` in tmpDir). */
internal suspend fun HlsDownloader.fetchTrackSegment(
    seg: HlsSegment, tmpDir: File, t: HlsDownloader.Track, i: Int
): File = fetchSegment(seg, File(tmpDir, "${t.tag}$i.seg"))
