/*
 * Contract for a per-frame tracker: processFrame returns tracks, stats() reports PipelineStats,
 * close() ends use.
 */
package sg.elvinix.counter.edge

interface VisionPipeline {
    fun processFrame(frameTimestampMs: Long): List<Track>
    fun stats(): PipelineStats
    fun close()
}
