package net.brareren.everdone.ai

/** The provider rejected the requested response format; the caller moves on to the next one. */
class UnsupportedOutputFormat : Exception("UnsupportedOutputFormat")
