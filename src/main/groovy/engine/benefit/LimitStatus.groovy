/*
 * Models one benefit limit's usage, a maximum and a current value, tied to a company, store,
 * customer, promotion and benefit. Records are built either from a string map keyed by the public
 * static key constants, or from a console XML response in which each limitStatus element under a
 * customer becomes one customer-scoped record. @AutoClone generates clone().
 */
package engine.benefit

import groovy.transform.AutoClone
import groovy.util.XmlSlurper
import groovy.util.slurpersupport.Node
import groovy.util.slurpersupport.NodeChild

import helpers.ExceptionHelper

import java.util.logging.Level
import java.util.logging.Logger

@AutoClone
class LimitStatus implements Serializable, Cloneable {
    String id
    /**
     * Each underscore constant is the map key createFromMap reads for the field above it; note
     * that id is looked up under "_id".
     */
    public static String _id = "_id"
    String companyId
    public static String _companyId = "companyId"
    String promotionId
    public static String _promotionId = "promotionId"
    String promotionName
    public static String _promotionName = "promotionName"
    String benefitId
    public static String _benefitId = "benefitId"
    String limitId
    public static String _limitId = "limitId"
    String scope
    public static String _scope = "scope"
    String storeId
    public static String _storeId = "storeId"
    String customerId
    public static String _customerId = "customerId"
    Double maxValue
    public static String _maxValue = "maxValue"
    Double currentValue
    public static String _currentValue = "currentValue"
    String limitType
    public static String _limitType = "limitType"
    String cacheKey
    public static String _cacheKey = "cacheKey"

    /**
     * Static and transient, so the logger is never part of an instance's serialized state.
     */
    private transient final static Logger log = Logger.getLogger(LimitStatus.class.getName())

    LimitStatus() {}

    /**
     * Copies fields by key; promotionName and cacheKey are not read here and stay null.
     */
    public static LimitStatus createFromMap(Map<String, String> map) {
        LimitStatus lsm = new LimitStatus()
        lsm.id = map.get(_id)
        lsm.companyId = map.get(_companyId)
        lsm.promotionId = map.get(_promotionId)
        lsm.benefitId = map.get(_benefitId)
        lsm.limitId = map.get(_limitId)
        lsm.scope = map.get(_scope)
        lsm.storeId = map.get(_storeId)
        lsm.customerId = map.get(_customerId)
        // The value is turned into a string before parsing, so "5" and 5 both give 5.0; a missing
        // or non-numeric value makes parseDouble throw.
        lsm.maxValue = Double.parseDouble(map.get(_maxValue).toString())
        lsm.currentValue = Double.parseDouble(map.get(_currentValue).toString())
        lsm.limitType = map.get(_limitType)
        return lsm
    }
    
    public static ArrayList<LimitStatus> createFromXmlConsoleResponse(String xml){
        try{
        NodeChild parsedXml = new XmlSlurper().parseText(xml)
        ArrayList arrayLsm = new ArrayList()
        String scope = "CUSTOMER"
        String companyId = parsedXml.attributes()["companyId"]
        String storeId =	parsedXml.attributes()["store"]
        // GPath walks root, loyalty, customers, customer; if any level is absent, each finds no
        // nodes and an empty list is returned.
        parsedXml["loyalty"]["customers"]["customer"].each{NodeChild customerNode ->
            String customerId = customerNode.attributes()["code"]
            customerNode.childNodes().each{ Node childNode ->
                if (childNode.name() == "limitStatus"){
                    LimitStatus lsm = new LimitStatus()
                    lsm.companyId = companyId
                    lsm.storeId = storeId
                    lsm.customerId = customerId
                    lsm.scope = scope
                    lsm.maxValue = Double.parseDouble(childNode.attributes['maxValue'])
                    lsm.benefitId = childNode.attributes['benefitId']
                    // Both id and limitId come from the same limitId attribute.
                    lsm.id = childNode.attributes['limitId']
                    lsm.limitId = childNode.attributes['limitId']
                    lsm.limitType = childNode.attributes['limitType']
                    // A missing or non-numeric attribute makes parseDouble throw, which the catch
                    // below handles.
                    lsm.currentValue = Double.parseDouble(childNode.attributes['currentValue'])
                    arrayLsm.add(lsm)
                }
            }
        }
        return arrayLsm
        }catch (Exception e){
            if( log.isLoggable(Level.SEVERE))
                log.severe("ERROR: LimitStatus createFromXmlConsoleResponse ->${e.message}\n${ExceptionHelper.stacktrace(e)}")
        }
        return null
    }

}
