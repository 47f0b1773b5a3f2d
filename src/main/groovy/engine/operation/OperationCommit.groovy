/*
 * Builds a commit transaction from the current ticket, serializes it to JSON and sends it to the
 * console under the "commit" label. Both entry points funnel through remoteEvaluation: evaluate
 * formats the console reply as a string, while evaluateBase turns it into an EvaluationResponse.
 * Any exception along the way is logged and becomes a LOYALTY_ERROR result rather than
 * propagating.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder

import java.util.logging.Level
import java.util.logging.Logger

import transactions.model.Transaction
import transactions.model.TransactionFactory

class OperationCommit extends Operation implements ConsoleInteraction {
	private final static transient Logger log = Logger.getLogger(OperationCommit.class.name)
	@Override
	public String evaluate() {
		try {
			return formatResponse(remoteEvaluation())
		} catch(Exception ex) {
			if(log.isLoggable(Level.SEVERE))
				  log.severe("<--OperationCommit:error: ${ex.message}")
			return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
		}
	}
	@Override
	public EvaluationResponse evaluateBase() {
		try {
			return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
		} catch(Exception ex) {
			if(log.isLoggable(Level.SEVERE))
				  log.severe("<--OperationCommit:error: ${ex.message}")
			return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
		}
	}
	public String remoteEvaluation() {
		final String METHODNAME = "OperationCommit:remoteEvaluation"
		// startTime stays 0 when INFO logging is off; the stop call is guarded by the same check,
		// so that zero never reaches loggerTimeStop.
		long startTime = 0
		if ( log.isLoggable(Level.INFO) ) {
			startTime = Operation.loggerTimeStart(METHODNAME)
		}
		Transaction transaction = TransactionFactory.makeTransactionCommit(ticket)
		String message = sendMessageToConsole(new JsonBuilder(transaction).toString(), "commit", ticket)
		if ( log.isLoggable(Level.INFO) ) {
			loggerTimeStop(METHODNAME, startTime)
		}
		return message
	}
}
