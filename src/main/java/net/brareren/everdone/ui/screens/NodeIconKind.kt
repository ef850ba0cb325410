package net.brareren.everdone.ui.screens

/**
 * File-private, so only code in this file can reference these kinds.
 */
private enum class NodeIconKind {
    MOBILE,
    MOUNTAINS,
    HIKING,
    SPORT,
    CAREER,
    ENGINEERING,
    MUSIC,
    CREATIVITY,
    TRANSPORT,
    AVIATION,
    WATER,
    TRAVEL,
    LEADERSHIP,
    TEACHING,
    MAKING,
    GENERIC
}
