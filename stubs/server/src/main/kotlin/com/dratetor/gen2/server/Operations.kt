// The backend's stand-in: the GraphQL operations beyond the generic entity ones.
package com.dratetor.gen2.server

fun operations(): Map<String, Resolver> = emptyMap()
