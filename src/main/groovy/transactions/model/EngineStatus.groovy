/*
 * Builds a status record for one engine and the maps it has active. fillActiveMaps turns each
 * key-to-MapBase entry into a MapActive, taking the company from the key prefix and turning dates
 * into strings. toJson then wraps the whole object under an engineStatus key.
 */
package transactions.model

import groovy.json.JsonOutput
import groovy.transform.PackageScope
import maps.MapBase

class EngineStatus implements Serializable {

    /**
     * The XX pattern writes the zone offset without a colon, such as +0100.
     */
    public static final String FORMAT_DATE_MONGODB = "yyyy-MM-dd'T'HH:mm:ssXX"

    String engineId
    String engineName
    List<MapActive> mapActives = []
    String operations

    void fillActiveMaps(Map<String, MapBase> actives){
        // This replaces any earlier list rather than appending to it, and keeps the map's entry
        // order.
        this.mapActives = actives.collect {k, value ->
            MapActive active = new MapActive()
            active.companyId = getCompanyId(k)
            active.keyMap = k
            active.mapVersion = value.mapVersion as String
            active.startDate = value.startDate.format(FORMAT_DATE_MONGODB)
            active.endDate = value.endDate.format(FORMAT_DATE_MONGODB)
            return active
        }
    }

    // The company id is the part of the map key before the first '_', or '-' when there is no key
    @PackageScope
    final String getCompanyId(String keyMap){
        String companyId = '-'
        if (keyMap){
            // A key with no underscore yields the whole key as the company id.
            companyId = keyMap.split('_')[0]
        }
        return companyId
    }

    String toJson(){
        return JsonOutput.toJson([engineStatus: this])
    }
}
