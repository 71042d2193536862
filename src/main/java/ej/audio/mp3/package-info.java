/**
 * Applies the NonNullByDefault annotation to the whole ej.audio.mp3 package.
 */
@NonNullByDefault
package ej.audio.mp3;

import ej.annotation.NonNullByDefault;
