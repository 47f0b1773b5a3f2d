/*
 * Turns a ticket request into an Operation. UNFINISHED: message parsing into a Ticket is not
 * written yet.
 */
package engine.interpreter

import catalog.Ticket

import engine.operation.Operation

class RequestInterpreter {

    Operation interpret(String message) {
        // TODO parse the XML/JSON message into a Ticket and read its status
        throw new UnsupportedOperationException("RequestInterpreter.interpret(String) not implemented")
    }

    Operation interpret(Ticket ticket, String status, boolean evaluate, boolean initTck) {
        Operation op = Operation.makeOperationFromStatus(status)
        op.status = status
        op.ticket = ticket
        ticket.evaluate = evaluate
        return op
    }

    Operation interpretControl(Ticket ticket, Map commandArgs) {
        Operation op = Operation.makeOperationFromStatus("control")
        op.status = "control"
        op.ticket = ticket
        return op
    }
}
