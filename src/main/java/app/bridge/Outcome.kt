/*
 * Sealed root type with no members; subclasses must share its package and module.
 */
package app.bridge

sealed class Outcome
