/*
 * Builds a JSON response as a tree of nested maps and lists, then turns it into text. setHeader
 * puts a "message" map into doc and keeps it as root, which later sections such as prices hang
 * from. Keyed children are placed directly into their parent map. List entries are built with no
 * parent and appended to a list the caller passes in, so the name given does not wrap them.
 * buildResponse serializes the whole doc, so anything added before it is called appears in the
 * output.
 */
package engine.response

import cache.Configuration

import catalog.Item

import groovy.json.JsonOutput
import groovy.util.logging.Log

import java.text.SimpleDateFormat

@Log
class ResponseJson implements IResponse {
    /**
     * Top-level map that buildResponse serializes, and that root's "message" entry lives in.
     */
    Map doc = [:]
    private Map root

    void setAck(int ack) {}

    @Override
    void setHeader(Map header) {
        // Calling this again replaces the "message" entry and moves root to the new map, dropping
        // anything built under the old one.
        root = createJsonElement(doc, "message", header)
    }

    @Override
    ResponseElement addOptional() {
        return ResponseElement.typeJson([:])
    }

    @Override
    List addOptionalPromo(ResponseElement optional, List optionalList, String name) {
        // Appends a one-key wrapper map, shaped like {name: []}, to optionalList and returns the
        // inner list so callers can add promos into it.
        Map promo = [:]
        List promoList = []
        promo.put(name, promoList)
        optionalList.add(promo)
        return promoList
    }

    @Override
    ResponseElement addOptionPromo(ResponseElement option, List list, Map args) {
        Map promo = createJsonElement(null, "promo", args)
        list.add(promo)
        return ResponseElement.typeJson(promo)
    }

    @Override
    ResponseElement createRspElement(ResponseElement parent, String name, Map args = [:]) {
        Map element = createJsonElement(parent.getJsonElement(), name, args)
        return ResponseElement.typeJson(element)
    }

    @Override
    List createList(ResponseElement parent, String name) {
        List list = []
        parent.getJsonElement().put(name, list)
        return list
    }

    @Override
    void addListToParent(ResponseElement parent, String name, List list) {
        parent.getJsonElement().put(name, list)
    }

    @Override
    ResponseElement addBenefitApply(ResponseElement parent, List itemlist, String name, Map args = [:]) {
        // The parent is null, so the node is not stored under name; only args become the entry's
        // keys.
        Map item = createJsonElement(null, name, args)
        itemlist.add(item)
        return ResponseElement.typeJson(item)
    }

    @Override
    ResponseElement addPromoBenefit(ResponseElement parent, List benefitList, String name, Map args) {
        Map benefit = createJsonElement(null, name, args)
        benefitList.add(benefit)
        return ResponseElement.typeJson(benefit)
    }

    @Override
    void addSuggestion(ResponseElement parent, List list, String name, Map args) {
        Map suggestion = createJsonElement(null, name, args)
        list.add(suggestion)
    }

    void addLimitsBalances(ResponseElement parent, List list, String name, List<Map> listArgs) {
        listArgs.each { Map args ->
            Map limit = createJsonElement(null, name, args)
            list.add(limit)
        }
    }

    @Override
    void addConditionParticipants(ResponseElement parent, String type, Map args, List typeList) {
        Map item = createJsonElement(null, type, args)
        typeList.add(item)
    }

    @Override
    void addComboParticipants(ResponseElement parent, String type, Map args) {
        addElementToList(parent, type, args)
    }

    void addElementToList(ResponseElement parent, String type, Map args) {
        // An existing list under this key is reused, so repeated calls collect every element into
        // one array.
        List typeList = parent.getJsonElement().get(type)
        // Groovy truth treats both a missing key and an empty list as false; either way a fresh
        // list is stored under the key.
        if (!typeList) {
            typeList = createList(parent, type)
        }
        Map element = createJsonElement(null, type, args)
        typeList.add(element)
    }

    @Override
    boolean checkRedeemOptionsAdded(ResponseElement responseElement) {
        return false
    }

    void addRedeemOption(ResponseElement responseElement, List list, ResponseElement benefit, String name, Map args) {
        Map element = createJsonElement(null, name, args)
        list.add(element)
    }

    List createRedeemOptionsList(ResponseElement benefit, ResponseElement redeemOptions, String name) {
        return createList(redeemOptions, name)
    }

    void setLoyalty(ResponseLoyalty loyalty) {}

    @Override
    void createPricesResponse(List<Item> items, String name, Date lastUpdate) {
        // A null or empty list returns before anything is created, so the response gets no prices
        // node at all.
        if (!items || items.size() == 0)
            return

        Map attributes = [:]
        // Formats the date day-first with 24-hour time; a missing date is written as "-".
        attributes.put("lastUpdate", lastUpdate != null ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastUpdate) : "-")
        ResponseElement prices = createRspElement(root, "prices", attributes)

        for (Item item in items) {
            Map itemMap = item.buildPriceResponseMap()
            // Each item becomes one entry of the single "item" array under prices.
            addElementToList(prices, "item", itemMap)
        }
    }

    def buildResponse() {
        // The output is indented only when the configuration flag is set; otherwise the JSON is
        // compact.
        if (Configuration.jsonFormatted)
            return JsonOutput.prettyPrint(JsonOutput.toJson(doc))
        else
            return JsonOutput.toJson(doc)
    }

    ResponseElement getRoot() {
        return ResponseElement.typeJson(root)
    }

    /**
     * Create response Json element in parent, with nodeName and field entries
     * @param parent parent json object (can be null)
     * @param nodeName key name of created element
     * @param fields map with element contents
     * @return created node
     */
    Object createJsonElement(Object parent, String nodeName, Map<String, String> fields = [:]) {
        // Mutates the caller's map in place before its entries are copied.
        fixNullValues(fields)
        // Using LinkedHashMap to keep fields ordering
        Map node = new LinkedHashMap()
        // This is a shallow copy of fields, so later changes to the caller's map do not reach the
        // node.
        node.putAll(fields)
        // With a null parent the node is simply returned unattached, which is how list entries are
        // made.
        if (parent != null && parent instanceof Map)
            parent.put(nodeName, node)
        else if (parent != null)
            // A parent that is not a map still gets a node back, but the node is never attached to
            // it.
            log.warning("parent of node " + nodeName + " not instance of Map")
        return node
    }

    // Replaces null values with empty strings
    void fixNullValues(Map<String, String> fields = [:]) {
        fields.each {
            if (it.value == null) {
                // Only values are replaced, not keys, so the map's structure is unchanged while it
                // is being iterated.
                fields[it.key] = ""
            }
        }
    }

    void setRoot(Map root) {
        this.root = root
    }
}
