/*
 * Reports the engine's identity and active maps to a console over the 'status' channel, at most
 * once per map-check interval. If the console acknowledges with ack 0, the reply's action field
 * drives a request/reply loop that pulls distributed map files, moves them into the map directory
 * and reports success or failure for each one. The same run then asks for pending dynamic
 * attributes and writes them to entities.xml. processAndSend is the entry point, and canProcess
 * gates it with the shared lastProcess timestamp. Configuration.startupMessage is cleared after
 * each run that passes the gate.
 */
package transactions

import cache.CacheDataManager
import cache.Configuration

import communication.PromoCentralClient

import engine.response.ResponseCodes

import enums.DistributionMapAction

import groovy.json.JsonBuilder
import groovy.time.TimeCategory
import groovy.time.TimeDuration
import groovy.transform.CompileStatic
import groovy.util.logging.Log

import helpers.ZipHelper

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files

import maps.MapBase

import org.apache.commons.lang.StringUtils
import org.eclipse.jetty.util.ajax.JSON

import transactions.model.EngineStatus
import transactions.model.EngineStatusDistribution

@Singleton
@Log
@CompileStatic
class ProcessorEngineStatus implements Processor {

    /**
     * Set at construction, so the first processAndSend after startup waits a full map-check
     * interval just like later calls.
     */
    Date lastProcess = new Date()

    /**
     * Process and send the actual status of engine
     */
    void processAndSend(PromoCentralClient pc) {

        String METHODNAME = "ProcessorEngineStatus.processAndSend"


        // Calls made before the interval has passed return at once and leave lastProcess
        // unchanged.
        if (canProcess()) {

            log.fine("-->" + METHODNAME)

            Map activeMaps = CacheDataManager.mapsActives
            ConsoleRemoteResponse response = sendActiveMaps(activeMaps, pc)

            // A null response or any non-zero ack skips both map distribution and dynamic
            // attributes for this run.
            if (!response || response?.ack != ResponseCodes.OPERATION_OK) {
                log.severe("$METHODNAME:error:cannot communicate with console Error: ${response?.ack}")
            } else if (response && response?.ack == ResponseCodes.OPERATION_OK) {
                processDistributionMap(response.content, pc)
                processDynamicAttributes(pc)
            }
            log.fine("<--" + METHODNAME)

            // Updated whether or not the console answered, so a failing console is retried only
            // after another full interval.
            lastProcess = new Date()
            // Cleared even when the send failed, so INI is added to a status message only while
            // this flag stays true.
            Configuration.startupMessage = false

        }
    }

    /**
     * Check if the process can execute. It depends on map check frequency configuration
     * @return can process
     */
    boolean canProcess() {

        if (!Configuration.continueReading) return false
        if (lastProcess == null) return true
        // With a mapCheck of 60000, a lastProcess 45 seconds ago gives 45000, which is below the
        // limit, so this returns false; once 60 seconds have passed it returns true.
        TimeDuration duration = TimeCategory.minus(new Date(), lastProcess)
        long timeInMilliseconds = duration.toMilliseconds()
        return (timeInMilliseconds >= Configuration.getMapCheck())


    }

    /**
     * Sent active maps
     * @param maps active maps
     * @param pc promo central client
     * @return console response
     */
    private ConsoleRemoteResponse sendActiveMaps(Map<String, MapBase> maps, PromoCentralClient pc) {
        // ==============================================================================================================
        // <p>Descripcion: Se crea el mensaje para informar el status del engine para el canal status.</p>
        // ==============================================================================================================
        EngineStatus status = new EngineStatus()

        status.engineId = Configuration.engineId
        status.engineName = Configuration.engineName
        status.fillActiveMaps(maps)

        // operations becomes "LOG" with the FTP thread on, "INI" on startup only, "LOG,INI" with
        // both, and stays unset otherwise.
        if (Configuration.getFtpThread()) {
            status.operations = "LOG"
        }
        if (Configuration.startupMessage) {
            if (StringUtils.isNotBlank(status.operations)) {
                status.operations = status.operations + ",INI"
            } else {
                status.operations = "INI"
            }
        }
        return pc.sendMessage(status.toJson(), 'status')
    }

    /**
     * <p>[AMD]</p>
     * @param content console response content
     * @param pc promo central client
     */
    def processDistributionMap(String content, PromoCentralClient pc) {
        String METHODNAME = "ProcessorEngineStatus.processDistributionMap"
        log.fine("->" + METHODNAME)
        def json = JSON.parse(content)
        String action = (String) json["engineStatus"]["action"]
        // A null or unknown action maps to null, so the loop below does not run at all.
        DistributionMapAction distributionAction = hasDistributionMapActions(action)
        ConsoleRemoteResponse response = null
        // Each pass sends at most one message, and the reply's action picks the next pass. The
        // loop ends on an action with no handling here, an invalid action, a non-zero ack or a
        // null reply.
        while (distributionAction != null) {
            log.fine("[AMD] Trying to process Request action:$distributionAction from console")
            if (distributionAction == DistributionMapAction.HAS_PENDING_DISTRIBUTION_MAPS) {
                log.fine("[AMD] Console notifies if there are pending maps request:$json ")
                EngineStatusDistribution distribution =
                        new EngineStatusDistribution(
                                engineId: Configuration.engineId
                                , engineName: Configuration.engineName
                                , action: DistributionMapAction.REQUEST_DISTRIBUTION_MAP)
                log.fine("[AMD] Engine request if there are pending maps")
                response = requestDistribution(distribution, pc)
            } else if (distributionAction == DistributionMapAction.RESPONSE_DISTRIBUTION_MAP) {
                log.fine("[AMD] Engine processes the map sent by the console request: $json ")
                // The first value tells whether the file reached the map directory, and the second
                // holds a message key describing the failure.
                Tuple2<Boolean, String> mapLoadOk = loadMapFileFromConsole(
                        json["engineStatus"]["fileName"] as String,
                        json["engineStatus"]["relativePath"] as String,
                        json["engineStatus"]["mapCompress"] as String)

                // Echoes the console's distributionId and turns the load result into a PROCESS or
                // PROCESS_FAILED action, so the console learns the outcome.
                EngineStatusDistribution distribution =
                        new EngineStatusDistribution(
                                engineId: Configuration.engineId,
                                engineName: Configuration.engineName,
                                distributionId: json["engineStatus"]["distributionId"] as String,
                                action: (mapLoadOk.first) ? DistributionMapAction.REQUEST_DISTRIBUTION_MAP_PROCESS : DistributionMapAction.REQUEST_DISTRIBUTION_MAP_PROCESS_FAILED,
                                errorDescription: mapLoadOk.second
                        )

                //Engine notifies console
                log.fine("[AMD] Engine processed the map and notifies the console")
                response = requestDistribution(distribution, pc)
            } else {
                // Any other valid enum value, including REQUEST_DISTRIBUTION_MAP itself, ends the
                // loop without sending anything.
                log.fine("[AMD] action:$distributionAction:There are No more maps to distribute")
                //There are No more maps to distribute
                distributionAction = null
                response = null
            }

            // Only an acknowledged reply is parsed again, and its action decides whether another
            // pass runs.
            if (response && response?.ack == ResponseCodes.OPERATION_OK) {
                log.fine("[AMD] Response OK to request action:$distributionAction")
                json = JSON.parse(response.content)
                action = (String) json["engineStatus"]["action"]
                log.fine("[AMD] Engine consults if the console has more notifications of maps to be distributed request: $json")
                distributionAction = hasDistributionMapActions(action)
            } else if (response && response?.ack != ResponseCodes.OPERATION_OK) {
                log.warning("[AMD] There is a connection error Number: ${response.ack} Description Error: ${response.content}")
                distributionAction = null
            } else {
                // With distributionAction still set here, requestDistribution returned null. That
                // is logged, and the loop stops.
                if (distributionAction != null) log.warning("[AMD] unexpected error")
                distributionAction = null
            }

        }
        log.fine("<--" + METHODNAME)
        return null
    }

    /**
     * Load file from console
     * @param fileName file name
     * @param path path
     * @param content file content
     */
    Tuple2<Boolean, String> loadMapFileFromConsole(String fileName, String path, String content) {
        String METHODNAME = "ProcessorEngineStatus.loadMapFileFromConsole"
        String mapDirectory = Configuration.getMapDirectory()
        // Backslashes become the platform separator and a trailing separator is added. For
        // example, mapDirectory "maps\in" with path "a\b" gives "maps/in/a/b" on Unix.
        String baseDirectory = "${mapDirectory?.replace("\\", File.separator)}${File.separator}"
        String directoryPath = "${baseDirectory}${path?.replace("\\", File.separator)}"

        log.fine("-->$METHODNAME:copy filename: $fileName on directory: $directoryPath")

        File dir = new File(directoryPath)
        // Rejects a relative path such as "../other" that resolves outside the map directory,
        // before any file is written.
        if (!isWithinDirectory(new File(baseDirectory), dir)) {
            log.severe("[AMD] loadMapFileFromConsole directory $directoryPath is outside of map directory")
            return new Tuple2<Boolean, String>(false, "distributionreleasemap.auto.cannot.create.engine.directory")
        }

        // Keeps only the last name component of fileName. The decoded content is written to the
        // working directory first and moved into place further down.
        File file = new File(new File(fileName).name)
        file.write(ZipHelper.decodeString(content).toString(), 'UTF8')

        if (!Files.exists(dir.toPath())) {
            log.fine("[AMD] Trying to create directory: $directoryPath")
            try {
                Files.createDirectories(dir.toPath())
            } catch (FileAlreadyExistsException e) {
                log.fine("[AMD] directory $directoryPath Already exist")
            } catch (IOException e) {
                log.severe("[AMD] loadMapFileFromConsole cannot create directory ${dir.toPath()} error was : ${e.getMessage()} ")
                return new Tuple2<Boolean, String>(false, "distributionreleasemap.auto.cannot.create.engine.directory")
            }
        }

        File targetFile = new File(dir, file.name)

        try {
            // Removes an existing map of the same name so the rename can put the new one in its
            // place. A failed delete is only logged, and the rename result then decides the
            // outcome.
            if (targetFile.exists()) {
                targetFile.delete()
            }
        } catch (Exception ex) {
            log.severe("$METHODNAME:cannot $fileName delete target $directoryPath")
        }

        // File.renameTo reports failure with false rather than throwing, and that boolean becomes
        // the method's success flag.
        boolean fileMoved = file.renameTo(targetFile)
        String copyResult = (fileMoved) ? "SUCCESSFUL" : "FAILED"

        log.info("<--$METHODNAME:File $fileName copy to  directory: $directoryPath : was $copyResult")
        // Returns (true, "") on success or (false, a message key) that the caller forwards as
        // errorDescription.
        return new Tuple2<Boolean, String>(fileMoved, (fileMoved) ? "" : "distributionreleasemap.auto.cannot.copy.file.engine")

    }

    /**
     * Both paths are made canonical, so ".." segments are resolved. Path.startsWith compares whole
     * name elements, so "/maps2" does not count as inside "/maps".
     */
    private static boolean isWithinDirectory(File base, File candidate) {
        return candidate.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())
    }

    /**
     * Check if content is a valid action
     * @param action engine action
     * @return distribution map action
     */
    DistributionMapAction hasDistributionMapActions(String action) {
        // valueOf needs the exact, case-sensitive constant name. A null or unmatched action
        // throws, and the catch turns that into null.
        try {
            return DistributionMapAction.valueOf(action)
        } catch (Exception e) {
            log.fine("[AMD] invalid action: $action")
        }
        return null
    }

    /**
     * Send information to console
     * @param engineStatusDistribution engine status
     * @return Remote response
     */
    ConsoleRemoteResponse requestDistribution(EngineStatusDistribution engineStatusDistribution, PromoCentralClient pc) {
        log.fine("[AMD] sending data to console: ${engineStatusDistribution.toJson()}")
        // Uses the same 'status' channel as the periodic status message, and the reply drives the
        // next pass of the distribution loop.
        return pc.sendMessage(engineStatusDistribution.toJson(), 'status')
    }

    /**
     * [AMD] Process dynamic attributes
     */
    def processDynamicAttributes(PromoCentralClient pc) {
        String METHODNAME = "ProcessorEngineStatus.processDynamicAttributes"
        // Asks for pending items of type DYNAMIC_ATTRIBUTES with an empty payload, sent through
        // the console request channel rather than 'status'.
        ConsoleRequest request = ConsoleRequestFactory.getInstance().makeRequest(ConsoleRequest.CMD_GET_PENDING, "DYNAMIC_ATTRIBUTES", "")
        ConsoleRemoteResponse er = pc.sendMessage(new JsonBuilder(request).toPrettyString(), ConsoleRequestProcessor.CONSOLE_METHOD)

        try {
            // A null response or unparsable content throws here, and the catch logs it instead of
            // failing the run.
            def json = JSON.parse(er.content)
            String entitesxml = (String) json["entitesxml"]
            String type = (String) json["type"]

            // A file is written only for a non-empty entitesxml when the reply's type matches
            // DYNAMIC_ATTRIBUTES, ignoring case.
            if (entitesxml != null && entitesxml.length() > 0 && type != null && type.equalsIgnoreCase("DYNAMIC_ATTRIBUTES")) {
                //Escribe archivo a partir de respuesta esperada
                writeExtensionFile(entitesxml)

                log.fine("$METHODNAME:Se descargÃ³ y guardÃ³ archivo de definicion de atributos dinÃ¡micos provenientes de consola")
            } else {
                log.fine("$METHODNAME:No hay atributos dinÃ¡micos provenientes de consola")
            }
            return null
        } catch (Exception e) {
            log.severe("$METHODNAME:error:" + e.getMessage())
        }

        return null
    }

    /**
     * Write a file
     * @param xmlStr xml content
     */
    void writeExtensionFile(String xmlStr) {
        File fileExtension = null
        // An empty extensions directory puts entities.xml in the working directory; otherwise the
        // directory is created if needed.
        if (Configuration.getExtensionsDirectory() != "") {
            fileExtension = new File(Configuration.getExtensionsDirectory(), "entities.xml")
            fileExtension.getParentFile().mkdirs()
        } else {
            fileExtension = new File("entities.xml")
        }


        // Replaces any earlier entities.xml entirely, using the platform default charset.
        fileExtension.write(xmlStr)
    }
}
