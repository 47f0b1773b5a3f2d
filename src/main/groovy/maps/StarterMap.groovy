/*
 * Static helpers that build evaluation responses for the ok, generic error and no-map cases. The
 * no-argument overloads delegate with isJson set to false.
 */
package maps

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.transform.CompileStatic

@CompileStatic
class StarterMap extends MapBase {
	
	static String genericOk(boolean isJson) 
	{
		// Reports map version 0 and no ticket.
		return EvaluationResponse.error(ResponseCodes.OPERATION_OK, 0, null, isJson)
	}

	static String genericError(boolean isJson)
	{
		return EvaluationResponse.error(ResponseCodes.EVALUATION_ERROR, 0, null, isJson)
	}

	static String noMapError(Ticket ticket)
	{
		// sin ticket (o sin version de mapa) se informa la version 0
		return EvaluationResponse.error(ResponseCodes.NOT_VALID_ENGINE_ERROR, ticket?.mapVersion ?: 0, ticket)
	}

	static String genericOk() {
		genericOk(false)
	}

	static String genericError() {
		genericError(false)
	}
	
}
