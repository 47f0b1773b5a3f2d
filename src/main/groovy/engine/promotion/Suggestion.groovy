/*
 * Pairs a catalog ticket with a descriptor string for suggesting it.
 */
package engine.promotion

import catalog.Ticket

class Suggestion {
	Ticket ticket
	String descriptorForSuggestion
}
