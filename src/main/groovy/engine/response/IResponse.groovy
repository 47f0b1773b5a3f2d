/*
 * Declares how a response is built out of ResponseElement nodes and then produced. Most methods
 * take a parent ResponseElement and attach a child element, list or group of entries beneath it.
 * setAck, setHeader and setLoyalty take top-level data instead. buildResponse returns the finished
 * result.
 */
package engine.response

import catalog.Item

public interface IResponse {
    void setAck(final int ack)

    void setHeader(final Map header)

    ResponseElement addOptional()

    ResponseElement addOptionPromo(final ResponseElement parent, final List promos, final Map options)

    ResponseElement addPromoBenefit(final ResponseElement parent, final List benefitList, final String name, final Map options)

    ResponseElement addBenefitApply(final ResponseElement parent, final List itemList, final String name)

    /**
     * Same as the overload above, but also takes an options map.
     */
    ResponseElement addBenefitApply(final ResponseElement parent, final List itemList, final String name, final Map options)

    /**
     * The return type is Object, so what the built response is depends on the implementation.
     */
    Object buildResponse()

    ResponseElement createRspElement(final ResponseElement parent, final String name)

    ResponseElement createRspElement(final ResponseElement parent, final String name, final Map attributes)

    List createList(final ResponseElement parent, final String name)

    void addSuggestion(final ResponseElement parent, final List suggestions, final String name, final Map options)

    ResponseElement getRoot()

    void addLimitsBalances(final ResponseElement parent, final List limits, final String name, final List<Map> balances)

    void addConditionParticipants(final ResponseElement parent, final String name, final Map options,final List participants)

    void addComboParticipants(final ResponseElement parent, final String name, final Map options)

    boolean checkRedeemOptionsAdded(final ResponseElement parent)

    void addRedeemOption(final ResponseElement redeemOptions, final List redeemOptionsList, final ResponseElement benefit, final String name, final Map attributes)

    /**
     * Takes the same benefit and redeemOptions elements as addRedeemOption and returns a List,
     * which can be passed to addRedeemOption as its redeemOptionsList.
     */
    List createRedeemOptionsList(final ResponseElement benefit, final ResponseElement redeemOptions, final String name)

    void setLoyalty(final ResponseLoyalty loyalty)

    /**
     * Unlike most methods here, it takes no parent element.
     */
    void createPricesResponse(final List<Item> orders, final String name, final Date startDate)

    List addOptionalPromo(final ResponseElement parent, final List optionalList, final String name)

    void addListToParent(final ResponseElement parent, final String name, final List list)
}
