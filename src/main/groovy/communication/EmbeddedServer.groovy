/*
 * Runs the request engine in-process behind one shared object. startServer marks the start-up
 * arguments as embedded, initializes Configuration, then polls until loading is done before
 * setting serverStarted. stopServer stops CacheDataManager and clears that flag. evaluate and
 * evaluateControl each build a fresh RequestInterpreter, run evaluateBase on the interpreted
 * ticket and convert the result to an EmbeddedResponse.
 */
package communication

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.interpreter.RequestInterpreter
import engine.response.EmbeddedResponse
import engine.response.EvaluationResponse

import groovy.json.JsonOutput
import groovy.transform.Memoized
import groovy.util.logging.Log

import java.util.logging.Level

/**
 * Embedded server
 */
@Log
class EmbeddedServer {
  /**
   * Single shared instance; getInstance is memoized, so later calls return the cached result
   * without rechecking this field.
   */
  private static EmbeddedServer instance = null

  /**
   * startServer refuses to start again while this is true, and stopServer resets it.
   */
  public boolean serverStarted = false

  /**
   * Shared embedded server, created on first use
   *
   * @return embedded server instance
   */
  @Memoized
  static def getInstance() {
    if (instance == null) {
      instance = new EmbeddedServer()
    }
    return instance
  }

  /**
   * Start embedded server
   *
   * @param args - start up arguments
   *
   * @return starting embedded server succeeded
   * @throws Exception if starting embedded server failed
   */
  boolean startServer(Map<String, String> args) throws Exception {
    log.info('-->startServer: Starting embedded server:args:' + JsonOutput.prettyPrint(JsonOutput.toJson(args)))
    if (serverStarted) {
      log.info('<--startServer: Already Running')
      return false
    }
    // The caller's map is changed in place, so Configuration always sees embedded mode.
    args.put('embedded', 'true')
    if (!Configuration.initialize(args)) {
      log.info('<--startServer: Config Failed')
      return false
    }
    // wait for the configuration to finish loading, at most 10 times 500 ms
    int count = 0
    // Waits at most about 5 seconds (10 × 500 ms); if loading still is not done, serverStarted is
    // set anyway and true is returned.
    while (!Configuration.isLoadedOk() && count < 10) {
      Thread.sleep(500)
      count++
    }
    serverStarted = true
    log.info("<--startServer: $serverStarted")

    return serverStarted
  }

  /**
   * Stop embedded server
   *
   * @return true if successfully stopped embedded server
   * @throws Exception
   */
  boolean stopServer() throws Exception {
    try {
      log.info('-->stopServer')
      CacheDataManager.stop()
      serverStarted = false
      // Pauses one second after stopping the cache before reporting success.
      Thread.sleep(1000)
      log.info('<--stopServer')

      return true
    } catch (Exception ex) {
      // Any exception is swallowed; if CacheDataManager.stop threw, serverStarted keeps its old
      // value.
      return false
    }
  }

  /**
   * Evaluate base command
   *
   * @param ticket - ticket with request
   * @param status - status
   * @param evaluate - evaluate = true, keep = false
   * @param initTck - update AC results to Tcktcl - true | do not update AC results to Tcktcl = false
   *
   * @return ticket with response
   * @throws Exception
   */
  EmbeddedResponse evaluate(Ticket ticket, String status, boolean evaluate, boolean initTck) throws Exception {
    log.info("-->evaluate: $status")
    // The ticket is serialized to JSON only when FINE logging is on, avoiding that cost otherwise.
    if (log.isLoggable(Level.FINE)) {
      log.fine("esvr:input ticket:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
    }

    // Status is passed lowercased, so its casing does not reach the interpreter; a null status
    // throws here.
    EvaluationResponse evr = new RequestInterpreter().interpret(ticket, status.toLowerCase(), evaluate, initTck).evaluateBase()
    EmbeddedResponse response = evr.toEmbedded()

    if (log.isLoggable(Level.FINE)) {
      log.fine("esvr:response:" + JsonOutput.prettyPrint(JsonOutput.toJson(response)))
    }
    log.info('<--evaluate')
    return response
  }

  /**
   * Evaluate control command
   * @param ticket - ticket with request
   * @param commandArgs - interpreted arguments
   *
   * @return ticket with response
   * @throws Exception
   */
  EmbeddedResponse evaluateControl(Ticket ticket, Map commandArgs) throws Exception {
    String METHODNAME = "evaluateControl"
    log.info("-->$METHODNAME")
    if (log.isLoggable(Level.FINE)) {
      log.fine("esvr:input ticket:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
    }
    // Same flow as evaluate, but commandArgs replace the status and flags.
    EvaluationResponse evr = new RequestInterpreter().interpretControl(ticket, commandArgs).evaluateBase()
    EmbeddedResponse response = evr.toEmbedded()

    if (log.isLoggable(Level.FINE)) {
      log.fine("esvr:response:" + JsonOutput.prettyPrint(JsonOutput.toJson(response)))
    }
    log.info("<--$METHODNAME")
    return response
  }
}
