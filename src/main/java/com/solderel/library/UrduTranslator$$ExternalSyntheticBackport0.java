/*
 * Declares an empty public final class with no fields or methods.
 */
package com.solderel.library;

public final class UrduTranslator$$ExternalSyntheticBackport0 {
}
