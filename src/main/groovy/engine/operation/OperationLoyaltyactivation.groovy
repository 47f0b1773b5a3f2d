/*
 * Runs a loyalty activation: the ticket becomes an activation transaction, is serialised to JSON
 * and sent over the console channel, and the reply comes back as a string. The evaluate and
 * evaluateBase methods share remoteEvaluation and differ only in how they wrap the reply: evaluate
 * formats it as a string, and evaluateBase builds an EvaluationResponse from it. Any exception in
 * the round trip is logged and becomes a LOYALTY_ERROR result for the same ticket instead of being
 * propagated.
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

/**
 * Operacion de activation de loyalty
 */
@Log
class OperationLoyaltyactivation extends Operation implements ConsoleInteraction{

    /**
     * Llamada a la evaluacion y formateo de la respuesta.
     */
    @Override
    String evaluate() {
        // IOException must be caught before Exception because it is a subclass of Exception; both
        // branches give the same LOYALTY_ERROR result and differ only in the log text.
        try {
            return formatResponse(remoteEvaluation())
        } catch (IOException ioex) {
            log.severe("Error en _loyaltytransfer: ${ioex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        } catch (Exception ex) {
            log.severe("Error en _loyaltyactivation: ${ex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (IOException ioex) {
            log.severe("Error en _loyaltytransfer: ${ioex.message}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        } catch (Exception ex) {
            log.severe("Error en _loyaltyactivation: ${ex.message}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Formateo de la peticion y llamada al proxy para el procesado
     * a)crear transaccion, b)formateo, c)envio al proxy d)recepcion resultado e) respuesta al ecr
     */
    String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyActivation:remoteEvaluation"
        long startTime
        // The matching timing stop below uses the same INFO check, so startTime is only read when
        // it was set here.
        if (log.isLoggable(Level.INFO)) {
           startTime = loggerTimeStart(METHODNAME)
        }
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyActivation(ticket)
        // JsonBuilder serialises the transaction's properties into the JSON text sent as the
        // message body.
        String transactionString = new JsonBuilder(transaction).toString()
        //proxy call
        String response = sendMessageToConsole(transactionString, "loyaltyActivation", ticket)
        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME, startTime)
        }
        return response
    }
}
