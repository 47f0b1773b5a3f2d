package communication

/**
 * Server class that listens for socket client connections,
 * evaluates each length-prefixed request and sends the result back to the client.
 */
@groovy.util.logging.Log
class SocketServer {

	static ServerSocket server
	// Largest request accepted, in bytes.
	static final int MAX_LENGTH = 10 * 1024 * 1024

	static void main(String... args) throws Exception {
		if (cache.Configuration.initialize(communication.config.ParameterParser.parse(args))) {
			log.info 'Iniciando TCP server...'
			server = new ServerSocket(cache.Configuration.getServerSocket())
			while (true) {
				if (server.isClosed()) return
				server.accept() { socket ->
					socket.withStreams { input, output ->
						byte[] bLen = new byte[6]
						input.read(bLen, 0, 6)
						int length = getLenFromBytes(bLen)
						// A length outside 0..MAX_LENGTH is answered with the generic error, unread.
						if (length < 0 || length > MAX_LENGTH) {
							output << makeMessage(maps.StarterMap.genericError().getBytes())
							return
						}
						byte[] message = new byte[length]
						int count, iRead = 0
						while (iRead < length) {
							count = input.read(message,iRead, length-iRead)
							// A client that closes before sending the whole message gets no answer.
							if (count < 0) return
							iRead += count
						}
						try {
							String msg = new String(message)
							log.info "hora: ${new Date()}"
							log.info "request:$msg"
							String result = new engine.interpreter.RequestInterpreter().interpret(msg).evaluate()
							log.info "$result"
							output << makeMessage(result.getBytes())
						} catch(Exception ex) {
							log.severe "SocketServer.Evaluate: ${ex.message}"
							output << makeMessage(maps.StarterMap.genericError(ex.class.name.toLowerCase().contains('json')).getBytes())
						} finally {
							socket.close()
						}
					}
				}
			}
		}
	}
	/**
	 * La longitu se almacenar en los primeros 4 bytes de la cadena de bytes. Los dos 
	 * últimos (05) se mantienen en (00) para futuros usos. 
	 */
	static int getLenFromBytes(byte... b) {
		return (b[0] & 0xff) + ((b[1] & 0xff) << 8) + ((b[2] & 0xff) << 16) + ((b[3] & 0xff) << 24)
	}

	static byte[] makeMessage(byte... originBytes) {
		int iLen = originBytes.length
		byte[] newBytes = new byte[iLen+6]
		makeHeader(newBytes, iLen)
		System.arraycopy(originBytes, 0, newBytes, 6, originBytes.length)
		return newBytes
	}

	static void makeHeader(byte[] bLen, int iLen) {
		bLen[0] = (byte) (iLen & 0xFF)
		bLen[1] = (byte) (iLen >> 8 & 0xFF)
		bLen[2] = (byte) (iLen >> 16 & 0xFF)
		bLen[3] = (byte) (iLen >> 24 & 0xFF)
		bLen[4] = (byte) 0
		bLen[5] = (byte) 0
	}
}
