/*
 * Two-way result of resolving the QUERY_PIPE intent, produced by FlipSendDetector.pipeExport.
 */
package org.garvavex.botlink.flipsend

enum class PipeExport { Missing, Advertised }
