/*
 * Sends JSON files stored offline to the console once it is reachable. processAndSend runs only if
 * the offline folder has any entry and pc.ping() succeeds. processFiles then walks the tree,
 * sending each total or voidTotal file, deleting it on ack 0, and pausing offlineDelay
 * milliseconds after each JSON file. An interrupt during that pause ends the walk.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import engine.response.ResponseCodes

import groovy.io.FileType
import groovy.lang.Singleton

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

@Singleton //One to serve them all
class ProcessorOffline implements Processor{
    static final Pattern regexJSON = ~/.*.json/
    private static final transient Logger log = Logger.getLogger(ProcessorOffline.class.getName())

    void processAndSend(PromoCentralClient pc){
        String METHODNAME = "ProcessorOffline.processAndSend"
        File parent = new File(Configuration.offlineFolder)
        // Subfolders count as entries too, and ping is skipped when the folder is empty, missing
        // or unreadable.
        if( (parent.list()?.length > 0) && pc.ping() ){
            if(log.isLoggable(Level.FINE)){
                log.fine("-->"+ METHODNAME)
            }
            processFiles(parent, pc)
            if(log.isLoggable(Level.FINE)){
                log.fine("<--"+ METHODNAME)
            }
        }
    }

    /**Recursively iterates through a folder sending each JSON file to the console
     * */
    protected void processFiles(File parent, PromoCentralClient pc){
        String METHODNAME = "ProcessorOffline.processFiles"
        parent.eachFileRecurse(FileType.FILES) { File file ->
            if (file.name ==~ ProcessorOffline.regexJSON) {
                ConsoleRemoteResponse er = null
                // The prefix before the first underscore picks the type, so "TOTAL_12.json" is
                // sent as 'total'. Other prefixes leave er null, are logged as errors and keep
                // their file.
                switch (file.name.split('_')[0].toString().toLowerCase()) {
                    case 'total':log.fine("SENDING: " + file.name); er = pc.sendMessage(file.text, 'total'); break
                    case 'voidtotal': log.fine("SENDING: " + file.name); er = pc.sendMessage(file.text, 'voidTotal'); break
                }
                // Deleting on ack 0 stops the file from being resent on a later pass.
                if (er != null && er.ack == ResponseCodes.OPERATION_OK) {
                    file.delete()
                } else if (!(er && er.ack == ResponseCodes.OPERATION_OK)) {
                    log.severe("${METHODNAME}:error:cannot communicate with console Error: ${er!=null?er.ack:null}")
                }
                log.info("${METHODNAME}:waiting for next file ${Configuration.offlineDelay} millis")
                try {
                    Thread.sleep(Configuration.offlineDelay)
                } catch (InterruptedException ex) {
                    // The interrupt is kept and ends the walk; the remaining files wait for a later pass.
                    Thread.currentThread().interrupt()
                    throw ex
                }
            }
        }
    }
    boolean canProcess(){
        return true
    }
}
