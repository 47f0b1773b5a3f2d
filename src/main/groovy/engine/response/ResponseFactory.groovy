/*
 * Provides static builders for EvaluationResponse. Normal responses take the ticket, the optional
 * applies and an ack code that defaults to OPERATION_OK. Error responses get an empty applies list
 * and an empty suggestion map. Console responses are parsed from a remote string before the ticket
 * is attached.
 */
package engine.response

import catalog.Ticket
import groovy.transform.CompileStatic
import transactions.RemoteResponseParser

@CompileStatic
class ResponseFactory {

    public static EvaluationResponse makeEvaluationResponse(Ticket ticket, List<OptionalApply> applies, int ack) {
        EvaluationResponse response = new EvaluationResponse()
        response.ticket = ticket
        response.optionalApplies = applies
        response.ack = ack
        return response
    }

    public static EvaluationResponse makeErrorResponse(Ticket ticket, int ack) {
        EvaluationResponse response = new EvaluationResponse()
        response.ticket = ticket
        response.ack = ack
        // Empty collections instead of unset fields, so consumers can iterate error responses
        // without null checks.
        response.optionalApplies = []
        response.suggestions = [:]
        return response
    }

    public static EvaluationResponse makeEvaluationResponseFromConsole(Ticket ticket, String remoteResponse) {
        EvaluationResponse er = RemoteResponseParser.parse(remoteResponse)
        // Ticket is set after parsing, overwriting any ticket the parser produced.
        er.ticket = ticket
        return er
    }

    public static EvaluationResponse makeEvaluationResponse(Ticket ticket, List<OptionalApply> applies) {
        return makeEvaluationResponse(ticket, applies, ResponseCodes.OPERATION_OK)
    }
}
