/*
 * Sealed interface with no members; implementations must share its package and module.
 */
package app.bridge

sealed interface PageState
