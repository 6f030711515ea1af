package com.quaranix.onetwothree.config

/**
 * EventBus event asking the pages that show the profile to reload it.
 */
data class PersonalEvent(val type: String)
