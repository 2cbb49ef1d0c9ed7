/*
 * Selects the first feature and model resource directories for Rust.
 */
package com.jetbrains.rust.fullLine

class RsFilterModelProvider : RsFilterModelProviderBase(
  "rust_inline_filter_model_features",
  "rust_inline_filter_model",
)
