package fr.renvolin

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

object FullBackdrop {
  // Image TMDB en w1280 sur toute la surface, seulement si un chemin est fourni.
  internal val draw: @Composable (String?) -> Unit = { path: String? ->
    if (path != null) {
        // With a null path nothing is drawn; Crop fills the whole surface and clips whatever
        // overflows its bounds.
        AsyncImage(
            model = Tmdb.img(path, "w1280"),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
}
