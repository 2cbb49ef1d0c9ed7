package com.jetbrains.rust.rover.only.learn

import com.intellij.openapi.diagnostic.logger

/** Usage events of the Learn Rust banner. There is no statistics service: the events go to the log. */
object RsLearnRustPromoterCollector {
    val promoterShownEvent: Event = Event("promoter.shown")
    val promoterButtonClicked: Event = Event("promoter.button.clicked")

    class Event(private val id: String) {
        fun log() = logger<RsLearnRustPromoterCollector>().info("learn.rust: $id")
    }
}
