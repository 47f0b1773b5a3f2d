/*
 * Closes a sale (status "total"): the ticket's promotions for its chosen option become a SALE
 * transaction, sent to the console under the "total" label. When the console gives no content
 * (down or refusing), the transaction is kept in the offline folder as total_<id>.json, where
 * ProcessorOffline sends it once the console is back, and the POS gets an offline success.
 */
package engine.operation

import cache.CacheDataManager

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder

import java.util.logging.Level
import java.util.logging.Logger

import transactions.model.Transaction
import transactions.model.TransactionFactory

class OperationTotal extends Operation implements ConsoleInteraction {
	private final static transient Logger log = Logger.getLogger(OperationTotal.class.name)
	@Override
	public String evaluate() {
		try {
			return formatResponse(remoteEvaluation())
		} catch(Exception ex) {
			if(log.isLoggable(Level.SEVERE))
				  log.severe("<--OperationTotal:error: ${ex.message}")
			return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
		}
	}
	@Override
	public EvaluationResponse evaluateBase() {
		try {
			return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
		} catch(Exception ex) {
			if(log.isLoggable(Level.SEVERE))
				  log.severe("<--OperationTotal:error: ${ex.message}")
			return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
		}
	}
	public String remoteEvaluation() {
		final String METHODNAME = "OperationTotal:remoteEvaluation"
		long startTime = 0
		if ( log.isLoggable(Level.INFO) ) {
			startTime = Operation.loggerTimeStart(METHODNAME)
		}
		Transaction transaction = TransactionFactory.makeTransactionFinish(ticket, CacheDataManager.evaluateAsCollection(ticket))
		JsonBuilder builder = new JsonBuilder(transaction)
		String message
		try {
			message = sendMessageToConsole(builder.toString(), "total", ticket)
		} catch(IOException ex) {
			// An empty reply cannot be unzipped; the sale waits offline instead
			message = saveOfflineTransaction(transaction, builder, "total", ticket)
		}
		if ( log.isLoggable(Level.INFO) ) {
			loggerTimeStop(METHODNAME, startTime)
		}
		return message
	}
}
