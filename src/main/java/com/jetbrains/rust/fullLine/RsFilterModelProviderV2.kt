/*
 * Selects the second-version feature and model resource directories for Rust.
 */
package com.jetbrains.rust.fullLine

class RsFilterModelProviderV2 : RsFilterModelProviderBase(
  "rust_inline_filter_model_features_v2",
  "rust_inline_filter_model_v2",
)
