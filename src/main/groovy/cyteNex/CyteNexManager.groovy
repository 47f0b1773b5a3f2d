/*
 * Caches excluded promotion names per company, store and date, and tells whether a ticket's
 * promotion is excluded on its day. Loading writes or removes entries under Configuration keys.
 * Lookup rebuilds the key from the ticket's integer date, so loaded dates must use that string
 * form.
 */
package cyteNex

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import groovy.lang.Singleton
import groovy.util.logging.Log

import helpers.DateHelper

import java.util.logging.Level

import org.apache.commons.lang.StringUtils

@Singleton
@Log
class CyteNexManager {

	static final String DATA_SEPARATOR = "&join;"

	void initCyteNexList(Map<String, List<Map>> companyCyteNex){

		log.finest("--> initCyteNexList: ${companyCyteNex.size()}")
		companyCyteNex.each { companyId, exclusionDates ->
			exclusionDates.each {exclusionDate ->
				String key = Configuration.getExclusionDateKey(companyId, exclusionDate["storeCode"] as String, exclusionDate["exclusionDate"] as String)
				// A blank promotion list clears the cached exclusion for that store and date
				if(StringUtils.isBlank(exclusionDate["promotionNames"] as String)){
					CacheDataManager.getCyteNex().remove(key)
				} else {
					// A later entry for the same store and date overwrites the earlier one.
					CacheDataManager.getCyteNex().put(key, exclusionDate["promotionNames"]?.toString())
				}
			}
		}


		log.finest("<-- initCyteNexList")
	}

	Boolean promotionNameInExclusionDate(Ticket ticket, String promotionName = ''){

		String key = Configuration.getExclusionDateKey(ticket.companyId, ticket.store, DateHelper.getIntegerDate(ticket.date) as String)

		// A missing entry becomes an empty string, which yields false.
		String exclusionDate = CacheDataManager.getCyteNex().get(key)?:''

		// Each name must be followed by the separator, e.g. "A&join;B&join;" excludes A and B; the
		// default empty name matches any value holding a separator.
		boolean promoExcluded = exclusionDate?.contains(promotionName+DATA_SEPARATOR)

		if(log.isLoggable(Level.FINE) && promoExcluded){
			log.info("Exc Date: ${promotionName}, Ticket[${ticket.companyId}-${ticket.store}-${ticket.date}]")
		}

		return promoExcluded

	}
}
