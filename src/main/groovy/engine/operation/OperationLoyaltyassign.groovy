/*
 * Runs a loyalty assignment: the ticket becomes an assign transaction, is serialised to JSON and
 * sent over the console channel. The reply is either formatted as a string by evaluate or wrapped
 * in an EvaluationResponse by evaluateBase. Both paths share remoteEvaluation and map any
 * exception to a LOYALTY_ERROR for the ticket. The validation method is a separate check that the
 * ticket carries both loyalty cards and customers.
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
 * Operacion de asignacion de loyalty
 */
@Log
class OperationLoyaltyassign extends Operation  implements ConsoleInteraction{

    /**
     * Llamada a la evaluacion y formateo de la respuesta.
     */
    @Override
    String evaluate() {
        // Failures from building, serialising or sending the transaction do not propagate; the
        // caller gets a LOYALTY_ERROR result instead, with only the log text telling an
        // IOException apart from other exceptions.
        try {
            return formatResponse(remoteEvaluation())
        } catch (IOException ioex) {
            log.severe("<--OperationLoyaltyassign.evaluate:Error ${ioex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        } catch (Exception ex) {
            log.severe("<--OperationLoyaltyassign.evaluate:error ${ex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (IOException ioex) {
            log.severe("<--OperationLoyaltyassign.evaluate:Error ${ioex.message}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        } catch (Exception ex) {
            log.severe("<--OperationLoyaltyassign.evaluate:error ${ex.message}")
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Formateo de la peticion y llamada al proxy para el procesado
     * a)crear transaccion, b)formateo, c)envio al proxy d)recepcion resultado e) respuesta al ecr
     */
    String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyAssign:remoteEvaluation"
        long startTime
        if (log.isLoggable(Level.INFO)) {
           startTime = loggerTimeStart(METHODNAME)
        }
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyAssign(ticket)
        String transactionString = new JsonBuilder(transaction).toString()
        //proxy call
        String response = sendMessageToConsole(transactionString, "loyaltyAssign", ticket)
        if (log.isLoggable(Level.INFO)) {
           loggerTimeStop(METHODNAME, startTime)
        }
        return response
    }

    /**
     * Validacion del mensaje d entrada
     */
    Integer validation() {
        if (log.isLoggable(Level.FINE)) {
            log.fine("-->OperationLoyaltyassign.validation")
        }
        // The code starts as OPERATION_OK and changes only when a required collection is empty.
        int ack = ResponseCodes.OPERATION_OK
        //en este caso validaremos que hay loyaltycards y customers
        if (ticket.loyaltycards.values().size() == 0 || ticket.customers.values().size() == 0) {
            ack = ResponseCodes.LOYALTY_MESSAGE_EMPTY
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine("<--OperationLoyaltyassign.validation:${ack}")
        }
        return ack
    }
}
