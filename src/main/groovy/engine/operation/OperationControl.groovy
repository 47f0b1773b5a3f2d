/*
 * Handles control commands that arrive as an operation. It first checks that the configuration
 * enables them, then reads name and action from commandArgs and toggles the map-loading pause
 * flag. The outcome is reported only through the ack code of an EvaluationResponse, and evaluate
 * just renders that response.
 */
package engine.operation

import cache.Configuration

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import java.util.logging.Level
import java.util.logging.Logger

class OperationControl extends Operation {
	Map header=[:]
	Map commandArgs=[:]
	private final static transient Logger log = Logger.getLogger(OperationControl.class.name)

	@Override
	public String evaluate() {
		return evaluateBase().buildResponse()
	}

	@Override
	public EvaluationResponse evaluateBase() {
		if(!Configuration.isEnablePosControl()) {
			log.severe("Se recibiÃ³ una Operacion de Control, no se procesa por no estar habilitada en configuraciÃ³n")
			EvaluationResponse response = new EvaluationResponse()
			response.ticket = ticket
			response.ack = ResponseCodes.INPUT_ERROR
	        	return response
		}
		String name = commandArgs["name"]
		String action = commandArgs["action"]
		// Groovy truth treats null and empty strings as false, so a missing or blank name or
		// action yields TICKET_VALIDATION_ERROR without calling process.
		if(!name || !action) {
			log.severe("Operacion de Control requiere parÃ¡metros name y action")
			EvaluationResponse response = new EvaluationResponse()
			response.ticket = ticket
			response.ack = ResponseCodes.TICKET_VALIDATION_ERROR
	        	return response
		}
		int result = process(name, action)
		EvaluationResponse response = new EvaluationResponse()
		response.ticket = ticket
		response.ack = result
    		return response
    }

	/**
	 * Returns 0 on success. Only name "mapreader" with stop/pause or start/continue is recognized;
	 * anything else, including mapreader with another action, falls through to EVALUATION_ERROR.
	 */
	int process(String name, String action) {
		if(name == "mapreader") {
			if(action in ["stop","pause"]) {
				// The flag is set on the Configuration class itself, so it is shared state rather
				// than tied to this ticket.
				Configuration.mapsLoadPaused=true
				if(log.isLoggable(Level.WARNING))
					log.warning("Se pausa la carga de mapas, store "+ticket.store+" terminal "+ticket.terminal)
				return ResponseCodes.OPERATION_OK
			} else if(action in ["start","continue"]) {
				Configuration.mapsLoadPaused=false
				if(log.isLoggable(Level.WARNING))
					log.warning("Se inicia la carga de mapas, store "+ticket.store+" terminal "+ticket.terminal)
				return ResponseCodes.OPERATION_OK
			}
		}
		if(log.isLoggable(Level.SEVERE))
			log.severe("name/action no soportada: "+name+"/"+action)
		return ResponseCodes.EVALUATION_ERROR
	}
}
