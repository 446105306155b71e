package com.dratetor.gen2.ui.di

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Prints a coroutine exception that escaped its job to the console.
 */
class CoreModuleExceptionHandler(key: CoroutineExceptionHandler.Key): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Prints instead of rethrowing, so an exception escaping a coroutine does not end the process.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        println("Uncaught in the app's work: $exception")
    }
}
