/*
 * Holds one active map's company, key, version and formatted start and end dates.
 */
package transactions.model

import groovy.transform.ToString

@ToString(includeNames = true)
class MapActive implements Serializable {

    String companyId
    String keyMap
    String mapVersion
    String startDate
    String endDate

}
