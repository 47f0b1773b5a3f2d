/*
 * Serializable record of a store's promotion exclusion dates; toJson renders its properties as
 * JSON through Groovy's JsonOutput.
 */
package cyteNex

import groovy.json.JsonOutput

import java.util.logging.Logger

class CyteNex implements Serializable{

	private static final transient Logger log = Logger.getLogger(CyteNex.class.name)

	String storeCode
	String promotionName

	String exclusionDates

	String toJson() {
		return JsonOutput.toJson(this)
	}



}
