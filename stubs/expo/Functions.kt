// Stand-in for Expo's coroutine functions (see Expo.kt): records the block under the function's name.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

infix fun <R> AsyncFunctionBuilder.Coroutine(block: suspend () -> R) {
  builder.asyncFunctions[name] = { block() }
}

@Suppress("UNCHECKED_CAST")
infix fun <R, P0> AsyncFunctionBuilder.Coroutine(block: suspend (P0) -> R) {
  builder.asyncFunctions[name] = { args -> block(args[0] as P0) }
}
