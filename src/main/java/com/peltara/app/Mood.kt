/*
 * Six fixed moods; declaration order sets their ordinals and values() order.
 */
package com.peltara.app

enum class Mood { Happy, Sleepy, OnCall, Tired, Excited, Waiting }
