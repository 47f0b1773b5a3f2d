/*
 * Holds a customer's profile, point and amount figures, balances and benefit limits, filled from a
 * string map. loadValues is the entry point: it lets the superclass load first, then sets each
 * present field, mostly lowercased through its setter, and parses the numeric ones. It then builds
 * the balances map and finally calls afterLoadValues. Points, remaining amount and amount are also
 * reachable through integer selectors used by the generic get, set and round methods. buildRespMap
 * turns the state back into a string map merged with the superclass values, while limited benefits
 * are kept both as raw text and as a parsed map.
 */
package catalog.base

import cache.Configuration

import catalog.extension.CustomerBaseExtension

import exceptions.CatalogLoadingException

import groovy.transform.AutoClone
import groovy.util.logging.Log

import helpers.ExceptionHelper

/**
 * Placeholder defaults of '-' mean a field absent from the loaded map still has a value in the
 * response map.
 */
@AutoClone
@Log
class CustomerBase extends catalog.extension.CustomerBaseExtension implements Serializable, Cloneable {
    String type = '-'
    String id = '-'
    String email = '-'
    String identifier = '-'
    String identifierType = '-'
    String name = '-'
    String lastName = '-'
    String cardNumber = '-'
    String [] segment = new String[0]
    String creditCampaignCode
    String profileCode
    String raffleData
    String limitedBenefits = ''
    /**
     * Parsed form of limitedBenefits, mapping each benefit key to its limit; filled in loadValues
     * or lazily by _getLimitedBenefits.
     */
    private HashMap<String, Double> parsedLimitedBenefits = [:]
    /**
     * Set when the raw limits equal "ERROR;", which stops both eager and lazy parsing.
     */
    boolean hasLimitsError = false
    double points = 0
    double remainingAmount = 0
    double amount = 0
    double redeemPointsPriceFactor = 0
    double balance1 = 0
    double balance2 = 0
    Map<String, Double> balances = [:]

    @Override
    boolean equals(obj) {
        return super.equals(obj)
    }

    void setType(String value) {
        // Lowercasing would fail on null, but loadValues only calls these setters with non-empty
        // strings.
        type = value.toLowerCase()
    }

    void setId(String value) {
        id = value
        // Keeps the inherited externalId in step with id, so both always carry the same value
        // after this setter runs.
        this.externalId = id
    }

    void setEmail(String value) {
        email = value.toLowerCase()
    }

    void setName(String value) {
        name = value.toLowerCase()
    }

    void setLastName(String value) {
        lastName = value.toLowerCase()
    }

    void  setIdentifier(String value) {
        identifier = value.toLowerCase()
    }

    void setIdentifierType(String value) {
        identifierType = value.toLowerCase()
    }

    void setCardNumber(String value) {
        cardNumber = value.toLowerCase()
    }

    void setCreditCampaignCode(String value) {
        creditCampaignCode = value.toLowerCase()
    }

    void setProfileCode(String value) {
        profileCode = value.toLowerCase()
    }

    // Parses the raw limited benefits lazily when not parsed yet and no error was reported
    HashMap<String, Double> _getLimitedBenefits() {
        // If parsing yields an empty map, the size check stays true, so parsing is attempted again
        // on every call.
        if (parsedLimitedBenefits.size() == 0 && limitedBenefits != '' && !hasLimitsError) {
            parsedLimitedBenefits = parseLimitedBenefits(limitedBenefits)
        }
        return parsedLimitedBenefits
    }

    /**
     * Integer selectors shared by getNumericValue, getNumericValueRounded, applyNumericValueRound
     * and setNumericValue; any other value makes them throw.
     */
    static final int POINTS = 0
    static final int REMAININGAMOUNT = 1
    static final int AMOUNT = 2

    @Override
    double getNumericValue(int prop) {
        switch(prop) {
            case POINTS: return points
            case REMAININGAMOUNT: return remainingAmount
            case AMOUNT: return amount
            default:
                throw new exceptions.CatalogLoadingException("Customer - propiedad no vÃ¡lida:${prop}")
        }
    }

    @Override
    double getNumericValueRounded(int prop) {
        switch(prop) {
            case POINTS: return Configuration.roundCountable(points)
            case REMAININGAMOUNT: return Configuration.roundCountable(remainingAmount)
            case AMOUNT: return Configuration.roundCountable(amount)
        }
        throw new exceptions.CatalogLoadingException("Customer - propiedad no vÃ¡lida:${prop}")
    }

    @Override
    double applyNumericValueRound(int prop, double value) {
        switch(prop) {
            case POINTS: return Configuration.roundCountable(value)
            case REMAININGAMOUNT: return Configuration.roundCountable(value)
            case AMOUNT:return Configuration.roundCountable(value)
        }
        throw new exceptions.CatalogLoadingException("Customer - propiedad no vÃ¡lida:${prop}")
    }

    @Override
    void setNumericValue(int prop, double inc) {
        switch(prop) {
            case POINTS:
                points = inc
                break
            case REMAININGAMOUNT:
                remainingAmount = inc
                break
            case AMOUNT:
                amount = inc
                break
            default:
                throw new Exception("Customer - propiedad no vÃ¡lida:${prop}")
        }

    }
    @Override
    void loadValues(Map<String, String> args) {
        // The superclass loads first, so the customer fields below are applied after its own
        // values.
        super.loadValues(args)
        String typeStr = args["type"]
        // Groovy truth skips both missing keys and empty strings, leaving the previous value in
        // place.
        if (typeStr) {
            setType(typeStr)
        }
        String idStr = args["id"]
        if (idStr) {
            setId(idStr)
        }
        String emailStr = args["email"]
        if (emailStr) {
            setEmail(emailStr)
        }
        String nameStr = args["name"]
        if (nameStr) {
            setName(nameStr)
        }
        String lastNameStr = args["lastName"]
        if (lastNameStr) {
            setLastName(lastNameStr)
        }
        String identifierStr = args["identifier"]
        if (identifierStr) {
            setIdentifier(identifierStr)
        }
        String cardNumberStr = args["cardNumber"]
        if (cardNumberStr) {
            setCardNumber(cardNumberStr)
        }
        String valStr = args["creditCampaignCode"]
        if (valStr) {
            setCreditCampaignCode(valStr)
        }
        valStr = args["profileCode"]
        if (valStr) {
            setProfileCode(valStr)
        }
        String identifierTypeStr = args["identifierType"]
        if (identifierTypeStr) {
            setIdentifierType(identifierTypeStr)
        }
        String raffleDataStr = args["raffleData"]
        if (raffleDataStr) {
            setRaffleData(raffleDataStr)
        }
        String remainingAmountStr = args["remainingAmount"]
        if (remainingAmountStr) {
            remainingAmount = Double.parseDouble(remainingAmountStr)
        }
        String pointsStr = args["points"]
        if (pointsStr) {
            points = Double.parseDouble(pointsStr)
        }
        String amountStr = args["amount"]
        if (amountStr) {
            amount = Double.parseDouble(amountStr)
        }
        String limitedBenefitsStr = args["limitedBenefits"]
        if (limitedBenefitsStr) {
            // The raw text is stored even when it is the error marker, so buildRespMap and later
            // lazy parsing see the same input.
            hasLimitsError = "ERROR;" == limitedBenefitsStr
            if (!hasLimitsError) {
                parsedLimitedBenefits = parseLimitedBenefits(limitedBenefitsStr)
            }
            limitedBenefits = limitedBenefitsStr
        }

        if (args.containsKey("segment")) {
            // A present key always replaces the segments; "a,,b" becomes ["a", "", "b"], while
            // trailing empty pieces are dropped by split.
            segment = args["segment"].split(",")
        }

        def factor = args["redeemPointsPriceFactor"]
        // Unlike the other numbers, this is always reset, falling back to 0 when the key is
        // missing or empty.
        redeemPointsPriceFactor = Double.valueOf(factor ? (String) factor : "0")

        String value = args["balance1"]
        if (value) {
            balance1 = Double.parseDouble(value)
        }
        value = args["balance2"]
        if (value) {
            balance2 = Double.parseDouble(value)
        }

        String balancesStr = args["balances"]
        // Called even with no "balances" key, so positive balance1 and balance2 still reach the
        // map.
        initBalances(balancesStr, balance1, balance2)

        // Runs last so the hook sees every field already loaded.
        afterLoadValues()
    }


    @Override
    Map buildRespMap() {
        try {
            log.info("Customer.buildXml")
            LinkedHashMap attrs = [
                    type: type,
                    id: id,
                    email: email,
                    name: name,
                    lastName: lastName,
                    identifier: identifier,
                    segment: segment.join(','),
                    cardNumber: cardNumber,
                    remainingAmount: Configuration.format(remainingAmount),
                    points: Configuration.format(points),
                    amount: Configuration.format(amount),
                    seq: getSequence().toString()
            ]


            // Superclass values are added after the customer fields, so a shared key takes the
            // superclass value.
            attrs.putAll(super.getValuesAsMap())

            return attrs
        } catch (Exception ex) {
            // On any failure the error is logged and the method returns null instead of a map.
            log.severe("Customer.buildXml: ${ex.getMessage()} ${helpers.ExceptionHelper.stacktrace(ex)}")
        }
        return null
    }

    static private HashMap<String, Double> parseLimitedBenefits(String limitedBenefits) {
        def ret = [:]
        try {
            String[] entries
            (entries = limitedBenefits.split(";")) != null && entries.each {
                String limit ->
                    String[] keyVal = limit.split(":")
                    if (keyVal && keyVal[0]) {
                        ret.put(keyVal[0], Double.parseDouble(keyVal[1]))
                    }
            }
        } catch (Exception ex) {
            log.warning("Customer.parseLimitedBenefits: ${limitedBenefits}: ${ex.getMessage()}")
        }
        return ret
    }

    private void initBalances(String balancesInput, double balance1, double balance2) {
        try {
            String[] entries
            // Entries come as "key:value" pairs separated by ";"
            (entries = balancesInput?.split(";")) != null && entries.each {
                String item ->
                    String[] keyVal = item.split(":")
                    if (keyVal && keyVal[0]) {
                        if (balances.containsKey(keyVal[0])) {
                            Double balanceValue = balances.get(keyVal[0])
                            if (balanceValue != Double.parseDouble (keyVal[1])) {
                                balances.put(keyVal[0], Double.parseDouble(keyVal[1]))
                            }
                        } else {
                            balances.put(keyVal[0], Double.parseDouble(keyVal[1]))
                        }
                    }
            }
            // An explicit balance1 entry in the input wins over the field, and the field is only
            // added when positive.
            if (balance1 > 0 && !balances.containsKey("balance1")) {
                balances.put("balance1", balance1)
            }
            if (balance2 > 0 && !balances.containsKey("balance2")) {
                balances.put("balance2", balance2)
            }
        } catch (Exception ex) {
            // Entries put before a failing one remain in the map, since balances is never cleared
            // here.
            log.warning("Cannot initBalances for: " + balancesInput)
        }
    }

    boolean containsBalanceKey(String balanceKey) {
        return balances.containsKey(balanceKey)
    }

}
