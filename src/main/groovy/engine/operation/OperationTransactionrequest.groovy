/*
 * Sends a transaction request for the current ticket to the console and returns its reply.
 * remoteEvaluation checks the ticket's original transaction, builds a Transaction from the ticket,
 * serializes it to JSON and sends it with the 'transactionRequest' type. evaluate formats that
 * reply as text, while evaluateBase wraps it in an EvaluationResponse. Both entry points turn any
 * exception into a LOYALTY_ERROR response.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationTransactionrequest extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try {
            return formatResponse(remoteEvaluation())
        }
        catch (Exception ex) {
            log.severe("Error en OperationTransactionrequest: ${ex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        }
        catch (Exception ex) {
            log.severe("Error en OperationTransactionrequest: ${ex.message}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    String remoteEvaluation() {

        final String METHODNAME = "OperationTransactionRequest:remoteEvaluation"
        long startTime = 0L
        // startTime stays 0 when INFO is off; each loggerTimeStop call below is guarded by the
        // same check.
        if (log.isLoggable(Level.INFO)) startTime = loggerTimeStart(METHODNAME)

        String evaluationResponse

        // A non-empty original transaction must contain '_'
        if (ticket.originalTransaction != ''){
            // For example, 'A_1' passes, while 'A1' returns LOYALTY_NOT_ORIGINAL_TRANSACTION and
            // the console is never contacted.
            if (!ticket.originalTransaction.contains('_')){
                log.severe("<--${METHODNAME}:Error: propiedad originaltransaction invÃ¡lido")
                evaluationResponse = EvaluationResponse.error(ResponseCodes.LOYALTY_NOT_ORIGINAL_TRANSACTION, 0, ticket)
                if (log.isLoggable(Level.INFO)) loggerTimeStop(METHODNAME, startTime)
                return evaluationResponse
            }
        }
        Transaction transaction = TransactionFactory.makeTransactionRequest(ticket)
        // The console's reply is returned as is; the callers format or wrap it.
        evaluationResponse = sendMessageToConsole(new JsonBuilder(transaction).toString(), 'transactionRequest', ticket)
        if (log.isLoggable(Level.INFO)) loggerTimeStop(METHODNAME, startTime)
        return evaluationResponse

    }
}
