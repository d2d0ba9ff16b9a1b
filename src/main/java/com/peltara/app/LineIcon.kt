/*
 * Lists the icons that the LineIcon composable draws.
 */
package com.peltara.app

enum class LineIcon {
    Calls,
    Live,
    Camera,
    Gallery,
    Handset
}
