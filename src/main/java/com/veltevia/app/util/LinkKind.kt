/*
 * Classifies the kind of link a host address is on.
 */
package com.veltevia.app.util

enum class LinkKind { HOTSPOT, WIFI, OTHER }
