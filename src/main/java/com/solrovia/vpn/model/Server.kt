/*
 * Describes one server; city, hostname, port and protocol may be absent.
 */
package com.solrovia.vpn.model

data class Server(val id: Int, val name: String, val country: String,
                  val city: String?, val hostname: String?, val port: Int?,
                  val protocol: String?, val streaming: Boolean, val flag: String)
