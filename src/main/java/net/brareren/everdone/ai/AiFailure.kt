/*
 * An exception tagged with an AiErrorKind, with the kind's name as its default message.
 */
package net.brareren.everdone.ai

class AiFailure(val kind: AiErrorKind, message: String = kind.name) : Exception(message)
