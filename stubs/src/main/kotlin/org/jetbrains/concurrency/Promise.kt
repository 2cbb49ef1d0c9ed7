// Stand-in for the host's promises: a promise over a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

class Promise<T>(internal val future: CompletableFuture<T>)

fun <T> Promise<T>.asCompletableFuture(): CompletableFuture<T> = future
