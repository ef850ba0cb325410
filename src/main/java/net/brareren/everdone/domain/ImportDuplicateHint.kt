/*
 * Match strength, where declaration order makes None least and Exact greatest.
 */
package net.brareren.everdone.domain

enum class ImportDuplicateHint { None, Possible, Exact }
