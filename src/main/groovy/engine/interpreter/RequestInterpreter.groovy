/*
 * Turns a ticket request into an Operation. A request is a message whose attributes are the
 * ticket header (store, pos, status, ...) and whose children are the ticket elements (item,
 * coupon, customer, payment, event, loyaltycard, benefit), each with its sequence in "seq":
 *   XML:  <message store="1" pos="2"><item seq="1" code="A" xprice="10" qty="1"/></message>
 *   JSON: {"message": {"store": "1", "pos": "2", "item": [{"seq": "1", "code": "A", ...}]}}
 * The ticket is taken from the ticket cache by its key, so successive requests of one sale add
 * to it. A JSON request gets a JSON answer. A request that can't be parsed throws, and the
 * callers answer with their generic error.
 */
package engine.interpreter

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.operation.Operation
import engine.operation.OperationControl

import groovy.json.JsonSlurper
import groovy.util.slurpersupport.NodeChild

class RequestInterpreter {

    Operation interpret(String message) {
        boolean isJson = message.trim().startsWith('{')
        Map<String, String> header = [:]
        List<List> elements = []
        if (isJson) {
            Map root = new JsonSlurper().parseText(message)
            Map msg = root['message'] ?: root
            msg.each { k, v ->
                if (v instanceof List) v.each { Map e -> elements << [k, e.collectEntries { a, b -> [a, b?.toString()] }] }
                else if (v instanceof Map) elements << [k, v.collectEntries { a, b -> [a, b?.toString()] }]
                else header[k.toString()] = v?.toString()
            }
        } else {
            XmlSlurper slurper = new XmlSlurper()
            slurper.setFeature('http://xml.org/sax/features/external-general-entities', false)
            slurper.setFeature('http://xml.org/sax/features/external-parameter-entities', false)
            NodeChild root = slurper.parseText(message)
            header.putAll(root.attributes())
            root.children().each { NodeChild e -> elements << [e.name(), new HashMap<String, String>(e.attributes())] }
        }
        boolean initTck = header['init-tck']?.toBoolean()
        Ticket ticket = CacheDataManager.getTicket(header, initTck)
        ticket.loadValues(header)
        elements.each { List e -> ticket.addElement((String) e[0], ((Map) e[1])['seq'].toString().toInteger(), (Map<String, String>) e[1]) }
        ticket.responseJson = isJson
        Operation op = Operation.makeOperationFromStatus(ticket.status ?: 'default')
        op.status = ticket.status
        op.ticket = ticket
        if (op instanceof OperationControl) op.commandArgs = header
        return op
    }

    Operation interpret(Ticket ticket, String status, boolean evaluate, boolean initTck) {
        Operation op = Operation.makeOperationFromStatus(status)
        op.status = status
        op.ticket = keyed(ticket, initTck)
        ticket.status = status
        ticket.evaluate = evaluate
        ticket.initTck = initTck
        return op
    }

    Operation interpretControl(Ticket ticket, Map commandArgs) {
        Operation op = Operation.makeOperationFromStatus("control")
        op.status = "control"
        op.ticket = keyed(ticket, false)
        if (op instanceof OperationControl) op.commandArgs = commandArgs
        return op
    }

    /** Gives a ticket built by the caller the ticket and map keys that cached tickets get */
    private static Ticket keyed(Ticket ticket, boolean initTck) {
        if (initTck) ticket.mapVersion = 0
        Map<String, String> values = ticket.getValuesAsMap()
        ticket.keyTicket = Configuration.getTicketKey(values)
        ticket.keyMap = Configuration.getMapKey(values, '')
        return ticket
    }
}
