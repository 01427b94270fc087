/*
 * Opens a plain TCP socket to an NTRIP caster, sends a hand-built HTTP/1.1 GET with Basic
 * credentials, and counts the connection as good when the first reply chunk contains "200 OK".
 * Once connect returns true, readData pulls the caster's stream and send writes bytes back over
 * the same socket. Until a connect has opened the streams, both are no-ops: readData returns null
 * and send writes nothing. disconnect closes the socket, which ends the stream that readData
 * reads.
 */
package com.example.gnss

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Base64

class NtripClient {
    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null

    /**
     * Connects to an NTRIP server, sends the request, and checks for a successful response.
     */
    fun connect(address: String, port: Int, mountPoint: String, username: String, pass: String, onStatusUpdate: (String) -> Unit): Boolean {
        return try {
            onStatusUpdate("Connecting to $address:$port...")
            socket = Socket(address, port)
            outputStream = socket?.getOutputStream()
            inputStream = socket?.getInputStream()

            onStatusUpdate("Connected. Sending request for /$mountPoint...")

            val requestLine = "GET /$mountPoint HTTP/1.1\r\n"
            val hostHeader = "Host: $address\r\n"
            val versionHeader = "Ntrip-Version: Ntrip/2.0\r\n"
            val userAgentHeader = "User-Agent: NTRIP ClientX/1.0\r\n"
            val connectionHeader = "Connection: close\r\n"
            // The credentials are joined as "username:pass", turned into UTF-8 bytes by Kotlin's
            // toByteArray, and Base64-encoded as HTTP Basic authentication requires.
            val authHeader = "Authorization: Basic ${Base64.getEncoder().encodeToString("$username:$pass".toByteArray())}\r\n"

            // The extra CRLF ends the header block; without it the server keeps waiting for more
            // headers and never replies.
            val fullRequest = requestLine + hostHeader + versionHeader + userAgentHeader + connectionHeader + authHeader + "\r\n"

            outputStream?.write(fullRequest.toByteArray())
            onStatusUpdate("Request sent. Waiting for response...")

            // Read the first part of the response to check the status code.
            val buffer = ByteArray(1024)
            // A null stream or end of stream gives -1, which becomes an empty response and so a
            // failed connect.
            val bytesRead = inputStream?.read(buffer) ?: -1
            val response = if (bytesRead > 0) String(buffer, 0, bytesRead) else ""

            // A plain substring test, so any status line containing "200 OK", whether it starts
            // with HTTP/1.1 or ICY, counts as success.
            if (response.contains("200 OK")) {
                onStatusUpdate("Successfully connected to mount point. Receiving data.")
                true
            } else {
                onStatusUpdate("Failed to connect to mount point. Response: $response")
                false
            }
        } catch (e: Exception) {
            // Any failure, such as an unknown host or a refused connection, is reported through
            // the callback and turns into false rather than an exception.
            e.printStackTrace()
            onStatusUpdate("Connection failed: ${e.message}")
            false
        }
    }

    /**
     * Sends data to the connected NTRIP server.
     */
    fun send(data: ByteArray) {
        try {
            // Write errors are printed and swallowed, so the caller cannot tell whether the data
            // was sent.
            outputStream?.write(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads raw RTCM data from the stream.
     * Returns a ByteArray of the data, or null if there's no data or the read fails.
     */
    fun readData(bufferSize: Int = 4096): ByteArray? {
        return try {
            val buffer = ByteArray(bufferSize)
            // Blocks until some bytes arrive; one call returns at most bufferSize bytes, not
            // necessarily a whole RTCM message.
            val bytesRead = inputStream?.read(buffer) ?: -1
            if (bytesRead > 0) {
                // Trims to what was actually read, e.g. 300 bytes into a 4096 buffer gives a
                // 300-byte array.
                buffer.copyOf(bytesRead)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun disconnect() {
        try {
            // Closing the socket also closes its streams, so a read blocked in readData fails and
            // returns null.
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
