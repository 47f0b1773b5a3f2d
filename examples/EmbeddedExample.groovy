// Runs the engine inside this process: evaluates one ticket against the sample map and pauses
// the map reader with a control command.
import catalog.Ticket
import communication.EmbeddedServer

EmbeddedServer server = EmbeddedServer.getInstance()
server.startServer([config: 'conf/config.xml'])
Ticket ticket = new Ticket(store: '1', terminal: '9')
ticket.addElement('item', 1, [code: 'D1', xprice: '100', qty: '1'])
ticket.addElement('item', 2, [code: 'X9', xprice: '50', qty: '1'])
def response = server.evaluate(ticket, 'default', true, false)
println groovy.json.JsonOutput.toJson(response)
println groovy.json.JsonOutput.toJson(server.evaluateControl(new Ticket(store: '1', terminal: '9'), [name: 'mapreader', action: 'pause']))
server.stopServer()
System.exit(0)
