package com.dratetor.gen2.ui.flow

/** One station's relation to the tapped entry. */
enum class StationState {
    /** A station with no entry for this record. */
    HIDDEN,

    /** A station that renders "(Skipped)". */
    SKIPPED,

    /** Future relative to the tapped card. */
    NOT_YET,

    /** A submission binds to the tapped card. */
    OPEN,

    /** Some but not all parents have a submission bound to this card. */
    PART,

    /** Done/Filled. */
    DONE,

    /** The terminal Stopped station. */
    STOPPED,
}
