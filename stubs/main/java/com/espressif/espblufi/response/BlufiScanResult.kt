// Stand-in for the BluFi client library's scan result (Espressif's library is not served), written
// from this app's callers; not the real library.
package com.espressif.espblufi.response

/** One network a radar saw; type 1 is a Wi-Fi access point. */
class BlufiScanResult(val type: Int, val ssid: String?, val rssi: Int)
