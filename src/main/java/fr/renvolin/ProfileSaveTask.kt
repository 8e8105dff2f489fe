/*
 * Saves the profile from the edited Compose states and shows progress, then the outcome, in
 * msgState; the avatar is sent only when it differs from the stored profile.
 */
package fr.renvolin

import androidx.compose.runtime.MutableState

/**
 * Enregistre le profil. L'avatar n'est envoyé que s'il a changé.
 */
suspend fun runProfileSave(
    msgState: MutableState<String?>,
    displayState: MutableState<String>,
    avatarState: MutableState<String>,
    profile: Profile,
    shareState: MutableState<Boolean>
) {
    msgState.value = "Enregistrement…"
    val display = displayState.value
    val avatarValue = avatarState.value
    // A null avatar tells saveProfile the avatar is unchanged.
    val avatar = if (avatarValue != profile.avatar) avatarValue else null
    val share = shareState.value
    val res = Account.saveProfile(display, avatar, share)
    // A non-null result from saveProfile is shown as the message; null shows the success text.
    msgState.value = res ?: "Profil enregistré."
}
