/*
 * Builds the account login screen, which offers two ways in side by side: a QR panel that links
 * the session from a phone, and a form filled in with the remote. The form submits through
 * Account.login and shows whatever string it returns as the error. QrPanel runs its own loop. It
 * asks Account.qrStart for a token and a code, then polls Account.qrPoll with that token. QrCode
 * turns the link text into a ZXing bit matrix and paints each dark module on a Canvas.
 */
package fr.renvolin

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Authentification du compte : QR code (depuis un téléphone déjà connecté) + saisie à la
 *  télécommande en repli. */
@Composable
fun LoginScreen(onServerSettings: () -> Unit) {
    var signup by remember { mutableStateOf(false) }
    // The identifier field is pre-filled from Prefs.user. The password and invitation code always
    // start empty.
    var name by remember { mutableStateOf(Prefs.user) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.brand_logo), "Korneto", Modifier.padding(bottom = 30.dp).height(60.dp))
        Row {
            // ── Connexion rapide par QR code (auto-renouvelé, approuvé depuis un téléphone loggé).
            QrPanel()
            // Séparateur visuel entre les deux voies d'authentification.
            Box(Modifier.padding(horizontal = 48.dp).width(1.dp).height(360.dp).background(Color.White.copy(alpha = 0.12f)))
            // ── Repli : saisie à la télécommande.
            Column(Modifier.width(440.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Ou avec la télécommande", style = MaterialTheme.typography.titleMedium, color = Color.White, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching between sign-in and sign-up clears any error, so a message from
                    // the other mode is not left on screen.
                    Choice("Connexion", !signup, onClick = { signup = false; error = null })
                    Choice("Créer un compte", signup, onClick = { signup = true; error = null })
                }
                Spacer(Modifier.height(4.dp))
                TvTextField(name, { name = it; error = null }, "Identifiant", Modifier.fillMaxWidth(), autoFocus = true)
                TvTextField(password, { password = it; error = null }, "Mot de passe", Modifier.fillMaxWidth(), password = true)
                if (signup) {
                    TvTextField(code, { code = it; error = null }, "Code d'invitation (ex. ABCD-1234)", Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(6.dp))
                NButton(if (busy) "Patiente…" else if (signup) "Créer le compte" else "Se connecter", Icons.Default.Check, onClick = {
                    if (!busy) {
                        busy = true
                        scope.launch {
                            // The invitation code is sent only in sign-up mode; sign-in passes
                            // null. The result replaces error directly. A null result clears the
                            // message, and a non-null one is shown in red below the button.
                            error = Account.login(name, password, if (signup) code else null)
                            busy = false
                        }
                    }
                })
                error?.let { Text(it, color = Color(0xFFFF6B6B), style = MaterialTheme.typography.bodyMedium) }
                Spacer(Modifier.height(18.dp))
                Text(
                    "Serveur : ${Server.base}" + if (signup) "\nDemande un code d'invitation à l'administrateur du serveur." else "",
                    style = MaterialTheme.typography.bodySmall, color = Muted
                )
                NButton("Changer de serveur", Icons.Default.Settings, onServerSettings)
            }
        }
    }
}

/** Panneau de connexion rapide par QR code : affiche le code (qui auto-expire et se renouvelle)
 *  et interroge le statut jusqu'à ce qu'un téléphone loggé l'approuve. */
@Composable
private fun QrPanel() {
    var code by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }

    // The Unit key starts this loop once for as long as the panel stays composed. Leaving the
    // composition cancels it, along with any pending delay.
    LaunchedEffect(Unit) {
        while (true) {
            // If qrStart throws, the message replaces the hint and the panel retries every 5
            // seconds. Any code already shown stays on screen.
            val pair = try { Account.qrStart() } catch (e: Exception) {
                msg = "QR indisponible : ${e.message ?: e.javaClass.simpleName}"
                delay(5000)
                continue
            }
            val token = pair.first
            code = pair.second
            msg = null
            // The loop polls every 2 seconds. A failed request becomes null and, like any status
            // other than the two checked, just means poll again. "approved" ends the whole effect.
            // "expired" falls back to the outer loop, which requests a fresh code.
            while (true) {
                delay(2000)
                val status = runCatching { Account.qrPoll(token) }.getOrNull()
                if (status == "approved") return@LaunchedEffect
                if (status == "expired") break   // code périmé → QR suivant
            }
        }
    }

    Column(Modifier.width(300.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Avec ton téléphone", style = MaterialTheme.typography.titleMedium, color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Box(Modifier.size(240.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp), contentAlignment = Alignment.Center) {
            // Copying the delegated state into a local val lets the null check smart-cast it for
            // the call below.
            val c = code
            if (c == null) {
                Text("…", color = Color.Black, fontSize = 32.sp)
            } else {
                QrCode("${Server.base}/link?c=$c", Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.height(14.dp))
        // The code is split into groups of three for reading aloud. For example, "ABCDEF" shows as
        // "ABC DEF" and "ABCDEFG" as "ABC DEF G". Before any code arrives, a single space is
        // shown.
        Text(code?.chunked(3)?.joinToString(" ") ?: " ", color = Color.White, fontWeight = FontWeight.Black, fontSize = 30.sp, letterSpacing = 4.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            msg ?: ("Scanne le QR code avec un téléphone connecté à Korneto, ou ouvre " + Server.base.substringAfter("://") + "/link et tape ce code."),
            style = MaterialTheme.typography.bodySmall, color = Muted, textAlign = TextAlign.Center
        )
    }
}

/** Dessine la matrice ZXing sur un canvas. */
@Composable
private fun QrCode(text: String, modifier: Modifier) {
    // Keying remember on text means the matrix is re-encoded only when the link changes. Width and
    // height 0 let ZXing choose the smallest matrix. MARGIN 0 removes the quiet zone, so the white
    // box's 16 dp padding supplies it instead.
    val matrix = remember(text) {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    }
    Canvas(modifier) {
        // Cells are square and sized from the shorter side. For example, the 208 dp inner area
        // with a 25-module matrix gives cells of 8.32 dp.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) {
                // Each rect is drawn half a pixel larger so that adjacent cells at fractional
                // offsets overlap. This avoids thin light seams between dark modules.
                drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
            }
        }
    }
}
