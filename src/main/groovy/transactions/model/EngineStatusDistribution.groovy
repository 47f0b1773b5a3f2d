/*
 * Reports one engine's outcome for a distribution map action, serialized to JSON under an
 * engineStatus key. mapCompress is left out of toString but stays in the JSON.
 */
package transactions.model

import enums.DistributionMapAction
import groovy.json.JsonOutput
import groovy.transform.ToString

/**
 * Engine status for an action related to a distribution request
 */
@ToString(excludes = "mapCompress")
class EngineStatusDistribution implements Serializable {

    String engineId
    String engineName
    DistributionMapAction action
    String distributionId
    String relativePath
    String fileName
    String mapCompress
    String errorDescription

    String toJson(){
        return JsonOutput.toJson([engineStatus: this])
    }

}
