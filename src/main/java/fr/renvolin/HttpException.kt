package fr.renvolin

import java.io.IOException

/** Erreur HTTP portant le code. */
class HttpException(val code: Int, message: String? = null) : IOException(message ?: "HTTP $code")
