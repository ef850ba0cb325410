/*
 * The six node kinds a map can hold, from CENTER to BRANCH_MORE.
 */
package net.brareren.everdone.ui.screens

enum class MapNodeKind { CENTER, CATEGORY, SKILL, MORE_CATEGORIES, MORE_SKILLS, BRANCH_MORE }
