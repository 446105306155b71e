/*
 * Holds empty nested objects that the resource extension properties attach to, plus helpers that
 * prefix a relative path with the module's resource folder.
 */
package com.dratetor.gen2.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  object drawable 
  object string 
  object array 
  object plurals 
  object font 

  /**
   * For example, "font/nunito.woff2" becomes the full folder path before the read.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.dratetor.gen2.ui.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/com.dratetor.gen2.ui.resources/$path")
}
