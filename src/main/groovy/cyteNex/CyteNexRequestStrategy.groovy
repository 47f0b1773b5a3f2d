/*
 * Handles the PROMOTION_EXCLUSION_DATE console response by parsing its JSON content and handing
 * the cyteNexByCompany map to the singleton manager, which refreshes the exclusion
 * cache. It never returns a follow-up request.
 */
package cyteNex

import communication.PromoCentralClient

import groovy.lang.Singleton
import groovy.util.logging.Log

import org.eclipse.jetty.util.ajax.JSON

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.RequestStrategy

@Singleton
@Log
class CyteNexRequestStrategy implements RequestStrategy{

	static String STRATEGY_TYPE = "PROMOTION_EXCLUSION_DATE"

	@Override
	ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {

		log.fine("-->CyteNexRequestStrategy.doProcess")

		// Parsing sits outside the try, so malformed content throws to the caller instead of being
		// logged here.
		def json = JSON.parse(consoleRemoteResponse.content)

		try {
			Map exclusionDatesByCompany = json["cyteNexByCompany"] as Map

			CyteNexManager.getInstance().initCyteNexList(exclusionDatesByCompany)

		} catch (Exception e) {
			log.severe("Error al procesar las fechas de exclusiÃ³n provenientes de consola: "+e.getMessage())
		}

		return null
	}


}
