/*
 * Gathers the Material icons the app uses under its own names in one object.
 */
package fr.renvolin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv

/** Icônes de l'application. */
object CineIcons {
    val Movie = Icons.Default.Movie
    val Tv = Icons.Default.Tv
    val Group = Icons.Default.Group
    val Grid = Icons.Default.GridView
    /**
     * Taken from the auto-mirrored set, which flips it in right-to-left layouts.
     */
    val Backspace = Icons.AutoMirrored.Filled.Backspace
}
