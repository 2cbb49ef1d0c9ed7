package org.ixbetec.ide.annotator.external

/** The state of the external linter service's work: it runs until its project closes. */
enum class JobState { Running, Stopped }
