/*
 * Ignores its argument and returns null for every item, whatever its type.
 */
package net.brareren.everdone.ui.screens

private object PrivateNullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
