/*
 * Starts a background FTP transfer of engine logs, but only when no transfer thread is held in
 * Configuration and the FTP settings are filled in. processAndSend asks canProcess, which checks
 * the shared Configuration.ftpThread and then isEmptyConfigurationFtp. If both checks pass, it
 * stores a new thread that runs EngineLogsFTP's transfer.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import engine.logs.EngineLogsFTP

import groovy.lang.Singleton

import java.util.logging.Level
import java.util.logging.Logger

@Singleton //One to serve them all
class ProcessorEngineLog implements Processor{
    private static final transient Logger log = Logger.getLogger(ProcessorEngineLog.class.getName())

    void processAndSend(PromoCentralClient pc){
        String METHODNAME = "ProcessorEngineLog.processAndSend"
        if(log.isLoggable(Level.FINE) && log.isLoggable(Level.FINE)){
            log.fine("-->" + METHODNAME)
        }
        if(canProcess()){
            // While this reference stays set, canProcess returns false, so repeated calls start no
            // second transfer.
            Configuration.ftpThread = Configuration.createThread("file_ftp", 1) {
                EngineLogsFTP.instance.transferFileFTP()
            }
        }else{
            if(log.isLoggable(Level.INFO)){
                log.info(METHODNAME + " Cannot process")
            }
        }
        if(log.isLoggable(Level.FINE) && log.isLoggable(Level.FINE)){
            log.fine("<--" + METHODNAME)
        }
    }

    boolean canProcess(){
        /*If we have already a thread running let it finish*/
        if(Configuration.ftpThread){
            return false
        }
        if(isEmptyConfigurationFtp()){
            return false
        }
        return true
    }

    /**
     * True when any of URL, port, user or password is Groovy-false, such as null, an empty string
     * or a zero port.
     */
    boolean isEmptyConfigurationFtp(){
        return !(Configuration.ftpUrl && Configuration.ftpPort && Configuration.ftpUsr) ||
            !Configuration.ftpPassword
    }
}
