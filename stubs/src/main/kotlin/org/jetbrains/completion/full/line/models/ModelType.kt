// Stand-in for the full-line completion plug-in's ModelType.
package org.jetbrains.completion.full.line.models

enum class ModelType { LocalNativeLlama }
