/*
 * Repeatedly runs a fixed list of central-communication processors until configuration stops
 * reading. Each pass calls `processAndSend` on every processor in list order, sharing one
 * `PromoCentralClient`. It then sleeps for the offline-check interval. A processor's exception is
 * logged and the remaining processors still run. In simulation mode, `check` returns after a
 * single pass.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import groovy.util.logging.Log

import helpers.ExceptionHelper

/**
 * 
 * 	Ejecuta periodicamente los procesadores que se comunican con la central
 *
 */
@Singleton @Log
class CentralBackgroundProcess {
	
	/**
	 * Built with an instance initializer on an anonymous `ArrayList`; the order of the `add` calls
	 * sets the order of processing.
	 */
	static List<Processor> processors = new ArrayList<Processor>() {
		{
			add( ProcessorOffline.getInstance() )
			add( ProcessorEngineStatus.getInstance() )
			add( ProcessorPricesOffline.getInstance() )
			add( ConsoleRequestProcessor.getInstance() )
		}
	}
	
	void check() {

		final String METHODNAME = "CentralBackgroundProcess.check"
			
		log.info( "-->" + METHODNAME )
		
		// Para comunicarme con la central
		PromoCentralClient pc = new PromoCentralClient()
		
		// Checked only between passes, so a stop request waits for the current pass and sleep to
		// finish.
		while (Configuration.isContinueReading()) {
			log.fine( METHODNAME + ":started" )
			
			try {

				processors.each { processor ->
					try {
						processor.processAndSend( pc )
					}
					catch (Exception e) {
						log.severe( METHODNAME + ":error:${e.getMessage()}\n${ExceptionHelper.stacktrace(e)}" )
					}					
				}
				
			}
			catch (IOException ioex) {
				log.severe( METHODNAME + ":error:${ioex.getMessage()}\n${ExceptionHelper.stacktrace(ioex)}" )
			}
			catch (Exception ex){
				log.severe( METHODNAME + ":error:${ex.getMessage()}\n${ExceptionHelper.stacktrace(ex)}" )
			}
			// Si la opcion de simulacion esta me voy
			if (Configuration.isIsSimulationEngine()) return
			// The interval is in milliseconds; for example, 30000 is logged as 30 seconds.
			log.fine( METHODNAME +":Sleeping ${Configuration.getOfflineCheck()/1000} seconds" )
			try {
				// An interrupted sleep is ignored, and the loop continues to the next condition
				// check.
				Thread.sleep(Configuration.getOfflineCheck())
			} catch (Exception ex) {}
		}
		log.info( "<--" + METHODNAME )
	}
	
	/**
	 * Returns the shared static list itself, so changes made through it affect what `check` runs.
	 */
	List<Processor> getProcessorsList() {
		return processors
	}
	
} // class
