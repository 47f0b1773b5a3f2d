/*
 * Builds ConsoleRequest objects stamped with the engine id from Configuration. It makes either a
 * pending-info query or a general request whose command, type and payload come from the caller.
 */
package transactions

import cache.Configuration

import java.util.logging.Logger

@Singleton
class ConsoleRequestFactory {
    private final static transient Logger log = Logger.getLogger("transactions.ConsoleRequestFactory")

    /**
     * The type defaults to an empty string, and the payload stays at the request's empty default.
     */
    ConsoleRequest makePendingInfoRequest(String type = "") {
        ConsoleRequest request = new ConsoleRequest()
        request.setType(type)
        request.setCommand(ConsoleRequest.CMD_GET_PENDING)
        request.setEngineId(Configuration.getEngineId())
        return request
    }

    ConsoleRequest makeRequest(String command, String type, String payload){
        ConsoleRequest request = new ConsoleRequest()
        request.setCommand(command)
        request.setType(type)
        request.setEngineId(Configuration.getEngineId())
        request.setPayload(payload)
        return request
    }
}
