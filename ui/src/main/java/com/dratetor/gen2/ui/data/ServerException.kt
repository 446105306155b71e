package com.dratetor.gen2.ui.data

/** An error reported by the server, carrying its HTTP [status] and a [next] value. */
class ServerException(message: String, val status: Int, val next: String = "NONE") : Exception(message)
