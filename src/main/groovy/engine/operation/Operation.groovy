/*
 * Builds operation objects from a status string and turns their XML replies into JSON when the
 * ticket asks for it. A static map caches the class resolved for each status. It is seeded with a
 * default that also stands in for any status whose class cannot be loaded. Subclasses supply
 * evaluate and evaluateBase. The shared formatResponse hands XML to jsonResponse, which copies the
 * root attributes and, when the ack attribute is '0', the loyalty groups via processLoyaltyNode.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse

import groovy.json.JsonOutput
import groovy.util.slurpersupport.Node
import groovy.util.slurpersupport.NodeChild

import helpers.ExceptionHelper

import java.util.logging.Level
import java.util.logging.Logger

public abstract class Operation {
    String status
    boolean requiresEvaluation
    Ticket ticket

    /**
     * registry of operation classes keyed by status.
     * makeOperationFromStatus queries this map for the class that should be invoked;
     * classes not yet registered are looked up by name and cached here
     */
    protected static HashMap<String, Class<? extends Operation>> operationMap = [:]

    private final static transient Logger log = Logger.getLogger(Operation.class.getName())

    static {
        operationMap.put('default', OperationEvaluation.class)
    }

    public static Operation makeOperationFromStatus(String status) {
       // newInstance needs the resolved class to have a no-argument constructor.
       return classFromStatus(status).newInstance()
    }

    private static Class<? extends Operation> classFromStatus(String status) {
        Class operationClass = null
        String operationStatus = status
        // With loyalty disabled in configuration, every status except "control" resolves to the
        // default class.
        if(Configuration.isLoyaltyDisabled && status != "control"){
            operationStatus = 'default'
        }
        try{
            // A resolved class is cached under its status, so reflection runs once per status; for
            // example "commit" loads engine.operation.OperationCommit.
            if(!operationMap.containsKey(operationStatus)){
                //the class name has the format "OperationXxxx" where Xxxx is the
                //capitalized form of the status. EG OperationEvaluation
                operationMap[operationStatus] = Class.forName("${Operation.class.getPackage().getName()}.Operation${operationStatus.capitalize()}")
            }
            operationClass = operationMap[operationStatus]
        }catch(Exception ignored){
            // Any failure, such as a missing class, falls back to the default; nothing is cached
            // for that status, so the lookup is retried on the next call.
            operationClass = operationMap.get('default')
        }

        return operationClass
    }

    public abstract String evaluate()
    public abstract EvaluationResponse evaluateBase()

    /**
     * logs the start time of the operation
     * @param operationName the name of the operation
     * @return the start-time in milliseconds used to compute the time spent
     */
    public static long loggerTimeStart(String operationName) {
        if (log.isLoggable(Level.INFO))
            log.info("-->${operationName}")
        // The start time is the method's implicit return value, meant to be passed back to
        // loggerTimeStop.
        System.currentTimeMillis()
    }

    /**
     * logs the end time of the operation
     * @param operationName the name of the operation
     * @param startTime the start time. default 0
     * @param additional allows the "xx seconds" string to have additional information
     */
    public static void loggerTimeStop(String operationName, long startTime = 0, String additional = null) {
        // A null suffix becomes empty so the log line doesn't print "null".
        additional = additional ?: ''
        if (log.isLoggable(Level.INFO))
            // Elapsed time is divided as Groovy numbers, not truncated: 1500 ms gives 1.5 seconds.
            // With the default startTime of 0, the figure is the whole epoch time.
            log.info("<--${operationName} ${(System.currentTimeMillis() - startTime) / 1000} seconds ${additional}")
    }

    /**
     * Formats an XML string as a JSON string only if the ticket indicates json output
     *
     * @param xml xml string to format
     * @return Formatted response
     */
    public String formatResponse(String xml) {
        (ticket?.responseJson ? jsonResponse(xml, !(this instanceof OperationCommit)) : xml)
    }

    /**
     * Make a json response from a XML string
     * @param xml XML string
     * @param loyaltyInfo whether the loyalty elements are added to the response
     * @return the operation response in json format
     */
    public String jsonResponse(String xml, boolean loyaltyInfo) {
        // Starting from an empty map means a parse failure still returns "{}" rather than
        // throwing.
        def jsonMap = [:]

        try {
            def slurper = new XmlSlurper()
            // external entities are not resolved
            slurper.setFeature('http://xml.org/sax/features/external-general-entities', false)
            slurper.setFeature('http://xml.org/sax/features/external-parameter-entities', false)
            // Entity resolution is switched off before this parse.
            NodeChild parsedXml = slurper.parseText(xml) as NodeChild
            def message = [:]
            parsedXml.attributes().each { e ->
                message.put(e.key as String, e.value as String)
            }

            jsonMap.put("message", message)

            // The loyalty map is nested inside message, not at the top level. It is filled only
            // when loyaltyInfo is true, which formatResponse passes for every class except
            // OperationCommit.
            if (loyaltyInfo && message['ack'] == '0') {
                def loyalty = [:]
                message.put('loyalty', loyalty)
                processLoyaltyNode parsedXml, loyalty, 'loyaltycards', 'loyaltycard'
                processLoyaltyNode parsedXml, loyalty, 'coupons', 'coupon'
                processLoyaltyNode parsedXml, loyalty, 'errors', 'error'
                processLoyaltyNode parsedXml, loyalty, 'customers', 'customer'
                processLoyaltyNode parsedXml, loyalty, 'redeemTable', 'redeemItem'
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE))
                log.severe("ERROR: makeJsonResponse ->${e.message}\n${ExceptionHelper.stacktrace(e)}")
        }

        // The configuration chooses between indented and compact JSON; the content is the same
        // either way.
        if (Configuration.isJsonFormatted())
            return JsonOutput.prettyPrint(JsonOutput.toJson(jsonMap))
        else
            return JsonOutput.toJson(jsonMap)
    }

    /**
     * Constructs a json object from parsedXml
     * The xml elements for loyaltycards, coupons, error, customers, and redeemTable
     * are handled here
     *
     * @param parsedXml xml response
     * @param loyalty object used to put return values
     * @param groupName xml element group name inside the loyalty element
     * @param elementName the internal part of the element group
     */
    public void processLoyaltyNode(NodeChild parsedXml, Map loyalty, String groupName, String elementName) {
        // GPath yields an empty result when the group or element is absent, so a missing group
        // gives an empty list rather than an error.
        List list = parsedXml.loyalty[groupName][elementName].collect { NodeChild aNode ->

            Map element = [:]
            aNode.attributes().each { e ->
                element.put(e.key as String, e.value as String)
            }

            if (elementName == 'customer') {
                // A customer's children are grouped by element name. Each name maps to a list of
                // attribute maps, so repeated children of the same name share one key.
                aNode.childNodes().findAll().groupBy { it.name }.each { k, v ->

                    def ltyElemList = []
                    (v as List).each { subNode ->
                        def ltyElement = [:]
                        (subNode as Node).attributes().each { ita ->
                            ltyElement.put(ita.key as String, ita.value as String)
                        }
                        ltyElemList << ltyElement
                    }
                    element.put(k as String, ltyElemList)
                }
            }else if(elementName=='coupon'){
                String cdata = aNode.text()
                if(cdata && cdata.length()>0){
                    // Coupon text is stored as Base64 of its UTF-8 bytes under 'cdata'; empty text
                    // adds no key.
                    String enc = cdata.getBytes("UTF-8").encodeBase64().toString()
                    element.put('cdata', enc)
                }
            }

            return element
        }

        def elementGroup = [:]
        elementGroup.put(elementName, list)

        // An empty group is stored as a bare Object instead of a map holding an empty list.
        loyalty.put(groupName, list.size() > 0 ? elementGroup : new Object())
    }
}
