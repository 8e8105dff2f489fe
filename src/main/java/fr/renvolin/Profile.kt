package fr.renvolin

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import org.json.JSONObject

// "Galerie d'avatars" intégrée + couleurs d'initiales + horodatage relatif.

private val AVATAR_COLORS = listOf(
    Color(0xFFB71C1C), Color(0xFFAD4A00), Color(0xFF7A6200), Color(0xFF1B6E2E),
    Color(0xFF00696B), Color(0xFF1A4FA0), Color(0xFF5B2A9E), Color(0xFF9C1C64),
)

/**
 * floorMod keeps the index non-negative when hashCode is negative; trimming and lowercasing give "
 * alice" and "Alice" the same colour.
 */
fun avatarColor(name: String): Color =
    AVATAR_COLORS[Math.floorMod(name.trim().lowercase().hashCode(), AVATAR_COLORS.size)]

/** Avatar d'un membre : photo importée, avatar emoji de la
 *  galerie, initiale colorée sinon. */
@Composable
fun Avatar(avatar: String, name: String, size: Dp, modifier: Modifier = Modifier) {
    // Photo importée (data:image/…;base64) : décodée une fois par valeur d'avatar.
    val photo = remember(avatar) {
        // Any decoding failure (bad Base64, bytes that are not an image) yields null, so the
        // avatar falls back to emoji or initial instead of crashing.
        if (!avatar.startsWith("data:")) null else runCatching {
            val bytes = Base64.decode(avatar.substringAfter(","), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    if (photo != null) {
        Image(
            bitmap = photo, contentDescription = name,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop, // le visage vient remplir le rond
        )
    } else {
        // "e:😀" = emoji de la galerie ; sinon initiale de repli.
        val emoji = avatar.removePrefix("e:").takeIf { avatar.startsWith("e:") && it.isNotBlank() }
        Box(
            modifier.size(size).clip(CircleShape).background(avatarColor(name)),
            contentAlignment = Alignment.Center,
        ) {
            // sp : le texte suit l'échelle « Texte plus grand » de la TV.
            val fontSize = with(LocalDensity.current) {
                (size * (if (emoji != null) 0.56f else 0.46f)).toSp()
            }
            // A blank name shows "?" so the circle is never empty.
            Text(
                text = emoji ?: name.trim().take(1).uppercase().ifEmpty { "?" },
                color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Horodatage relatif en français depuis un epoch en secondes. */
fun ago(epoch: Long): String {
    // Zero or negative means no timestamp was ever recorded.
    if (epoch <= 0) return "jamais"
    // Clamped at zero, so a timestamp slightly in the future (clock skew) shows "à l'instant"
    // instead of a negative count.
    val diff = (System.currentTimeMillis() / 1000 - epoch).coerceAtLeast(0)
    return when {
        diff < 60 -> "à l'instant"
        diff < 3600 -> "il y a ${diff / 60} min"
        diff < 86400 -> "il y a ${diff / 3600} h"
        diff < 86400 * 30 -> "il y a ${diff / 86400} j"
        // Months are counted as 30 days and years as 365, so 45 days gives "1 mois" and 400 days
        // gives "1 an".
        diff < 86400 * 365 -> "il y a ${diff / (86400 * 30)} mois"
        else -> "il y a ${diff / (86400 * 365)} an${if (diff >= 86400 * 365 * 2) "s" else ""}"
    }
}

/** Profil du compte : nom affiché, avatar et partage dans Communauté. */
data class Profile(val display: String, val avatar: String, val share: Boolean) {
    companion object {
        fun fromJson(o: JSONObject) = Profile(o.optString("display"), o.optString("avatar"), o.optBoolean("share"))
    }
}
