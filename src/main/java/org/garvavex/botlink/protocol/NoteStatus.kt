package org.garvavex.botlink.protocol

/**
 * Note status; a missing or unknown status in a payload parses as PENDING.
 */
enum class NoteStatus { PENDING, HELD, APPROVED, DENIED, SENT, REJECTED_SEED }
