/*
 * Stubs out every CatalogBase hook for the ticket: numeric reads and rounding return 0, writes and
 * value loading do nothing, and the response and value maps come back new and empty on each call.
 * clear and cloneHeader are the hooks TicketBase calls before handling its own header fields.
 */
package catalog.extension

import catalog.CatalogBase
import catalog.Ticket

class TicketBaseExtension extends CatalogBase {
    @Override double getNumericValue(int prop) { return 0 }
    @Override double getNumericValueRounded(int prop) { return 0 }
    @Override double applyNumericValueRound(int prop, double value) { return 0 }
    @Override void setNumericValue(int prop, double inc) { }

    @Override
    void loadValues(Map<String, String> args) {

    }

    @Override
    Map buildRespMap() {
        return [:]
    }

    Map<String, String> getValuesAsMap() {
        return new HashMap<String,String>()
    }

    @Override
    void clear() {
        super.clear()
    }

    // Extension header values (extra ticket attributes), echoed in the transaction; none by default
    Map<String, String> getHeaderExtension() {
        return new HashMap<String, String>()
    }

    // Copies the extension header values into the clone; no extra values by default
    void cloneHeader(Ticket cloneTicket) {

    }

}
