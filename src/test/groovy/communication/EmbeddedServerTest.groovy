/*
 * Runs the engine in-process through EmbeddedServer, evaluates a ticket, and sends a control
 * message that pauses map loading.
 */
package communication

import catalog.Ticket

import org.junit.Test

class EmbeddedServerTest {

    @Test
    void embeddedEvaluationAndControl() {
        EmbeddedServer server = EmbeddedServer.getInstance()
        // config() returns "config=<path>"; removing the prefix leaves the bare path that
        // startServer takes.
        assert server.startServer([config: ServerTestSupport.config() - 'config='])
        Ticket ticket = new Ticket(store: '1', terminal: '9')
        ticket.addElement('item', 1, [code: 'D1', xprice: '100', qty: '1'])
        ticket.addElement('item', 2, [code: 'X9', xprice: '50', qty: '1'])
        def response = server.evaluate(ticket, 'DEFAULT', true, false)
        assert response.ack == 0
        // Only D1 falls in the Drinks set; X9 earns nothing.
        assert response.options[0].promos*.id == ['Drinks 10%']
        assert response.options[0].promos[0].benefits[0].applies*.seq == ['1']
        assert server.evaluateControl(new Ticket(store: '1', terminal: '9'), [name: 'mapreader', action: 'pause']).ack == 0
        // The mapreader pause control sets the global flag on Configuration.
        assert cache.Configuration.mapsLoadPaused
        assert server.stopServer()
    }
}
