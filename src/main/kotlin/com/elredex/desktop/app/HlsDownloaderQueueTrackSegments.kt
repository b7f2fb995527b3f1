package com.elredex.desktop.app

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

/** Startet ab start pro Segment einen async-Download und reiht (Index, Deferred) in die Queue ein;
 * vor jedem Start wird ein Semaphore-Slot belegt. Am Ende wird die Queue geschlossen. */
internal suspend fun HlsDownloader.queueTrackSegments(
    scope: CoroutineScope, start: Int, segs: List<HlsSegment>, sem: Semaphore,
    queue: Channel<Pair<Int, Deferred<File>>>, tmpDir: File, t: HlsDownloader.Track
) {
    // Acquiring before async limits outstanding downloads to the semaphore's permits; entries are
    // sent in index order.
    for (i in start until segs.size) { sem.acquire(); val seg = segs[i]; queue.send(i to scope.async { fetchTrackSegment(seg, tmpDir, t, i) }) }
    // Closing ends the consumer's iteration over the queue.
    queue.close()
}
