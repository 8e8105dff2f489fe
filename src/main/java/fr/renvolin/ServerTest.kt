package fr.renvolin

import androidx.compose.runtime.MutableState

/** Teste le serveur saisi dans les réglages, sans l'enregistrer. */
suspend fun runServerTest(testState: MutableState<String?>, serverState: MutableState<String>) {
    testState.value = "Test en cours…"
    val base = Prefs.normalize(serverState.value)
    // ping turns errors into text, so testState always ends with a message.
    val result = Server.ping(base)
    testState.value = result
}
