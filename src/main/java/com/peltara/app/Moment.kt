package com.peltara.app

/** One captured moment; [mine] marks my own. */
class Moment(val id: String, val mine: Boolean, val kind: String, val at: Long)
