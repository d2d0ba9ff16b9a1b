package com.peltara.app

/** Home's two tabs. */
enum class Tab { Us, Doodle }
