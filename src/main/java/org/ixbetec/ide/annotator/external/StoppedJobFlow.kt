/*
 * Maps each job state of the source flow to `Unit` when it is `Stopped` and to null otherwise.
 */
package org.ixbetec.ide.annotator.external

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoppedJobFlow(private val source: Flow<JobState>) : Flow<Unit?> {
    override suspend fun collect(collector: FlowCollector<Unit?>) {
        source.collect { value ->
            collector.emit(if (value == JobState.Stopped) Unit else null)
        }
    }
}
