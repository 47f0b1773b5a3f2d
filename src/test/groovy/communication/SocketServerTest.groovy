/*
 * Starts SocketServer and exchanges length-framed messages with it: a valid evaluation, text that
 * is not a request, and a frame that announces a negative length.
 */
package communication

import org.junit.Test

import static communication.ServerTestSupport.*

class SocketServerTest {

    // Each frame is a six-byte header, with the body length in the first four bytes in
    // little-endian order and two zero bytes after it, followed by the UTF-8 body.
    static String exchange(String message, int length = message.getBytes('UTF-8').length) {
        Socket s = null
        long end = System.currentTimeMillis() + 60000
        // The server starts on another thread, so the connection is retried every 300 ms for up to
        // 60 s.
        while (s == null) {
            try { s = new Socket('localhost', socketPort) } catch (IOException e) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(300) }
        }
        s.withCloseable {
            byte[] body = message.getBytes('UTF-8')
            // Example: a length of 300 is sent as bytes 44, 1, 0, 0, then 0, 0.
            it.outputStream << ([length & 0xff, (length >> 8) & 0xff, (length >> 16) & 0xff, length >> 24, 0, 0] as byte[]) << body
            DataInputStream input = new DataInputStream(it.inputStream)
            byte[] header = new byte[6]
            input.readFully(header)
            assert header[4] == 0 && header[5] == 0
            // Each byte is masked with 0xff before shifting, so bytes of 128 or more do not
            // sign-extend into the length.
            byte[] reply = new byte[(header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24]
            input.readFully(reply)
            return new String(reply, 'UTF-8')
        }
    }

    @Test
    void framedRequestGetsFramedEvaluation() {
        String arg = config()
        Thread.start { SocketServer.main(arg) }
        def rsp = new XmlSlurper().parseText(exchange('<message store="1" terminal="5" evaluate="true"><item seq="1" code="D3" xprice="30" qty="1"/></message>'))
        // D3 at 30 earns 3.00.
        assert rsp.optional.promo.benefit.apply.item.@value == '3.00'
        assert new XmlSlurper().parseText(exchange('not a request')).@ack != '0'
        // A length of -1 fills the first four header bytes with 0xff and is sent with no body; the
        // server answers with an error ack.
        assert new XmlSlurper().parseText(exchange('', -1)).@ack != '0'
    }
}
