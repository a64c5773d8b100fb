// Stand-in for the BluFi client library's device status (Espressif's library is not served), written
// from this app's callers; not the real library.
package com.espressif.espblufi.response

/** The radar's station: the ssid it was given and whether it is connected to it. */
class BlufiStatusResponse(val staSsid: String?, val staConnected: Boolean)
