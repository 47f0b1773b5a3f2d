/*
 * Models one payment entry of a catalog. loadValues fills it from a string map, mostly through
 * setters that lowercase the text. amount is its only numeric property, exposed to the overridden
 * numeric accessors under index 0. buildRespMap turns the entry into an ordered attribute map that
 * also carries the superclass values.
 */
package catalog.base

import cache.Configuration

import catalog.extension.PaymentBaseExtension

import exceptions.CatalogLoadingException

import groovy.transform.AutoClone
import groovy.transform.ToString
import groovy.util.logging.Log

import helpers.ExceptionHelper

@Log
@ToString
@AutoClone
class PaymentBase extends PaymentBaseExtension implements Serializable, Cloneable {

  String type = '-'
  String id = '-'
  String plan = '-'
  String prefix = '-'
  double amount = 0
  double itemamount = 0
  String bank = '-'
  String installments = '-'
  boolean balance = false
  String payCreditCampaign = '-'
  String[] prefixGroup = []
  String prefixGroupStr = '-'

  String pocket = '-'

  String pointsType = ""

  double _equivalentPaidPoints = 0

  private static final int AMOUNT = 0

  void setType(String value) {
    // A null value throws here, since toLowerCase is called without a null check.
    type = value.toLowerCase()
  }

  // also mirrors the id into the inherited externalId property
  void setId(String value) {
    id = value.toLowerCase()
    this.externalId = id
  }

  void setPlan(String value) {
    plan = value.toLowerCase()
  }

  void setPayCreditCampaign(String value) {
    payCreditCampaign = value.toLowerCase()
  }

  void setPrefixGroup(String... value) {
    prefixGroup = value
  }

  void setPrefixGroupStr(String value) {
    prefixGroupStr = value
  }

  void setPointsType(String value) {
    // Unlike the other lowercasing setters, a null value is kept as null instead of failing.
    this.pointsType = (value != null) ? value.toLowerCase() : null
  }

  @Override
  double getNumericValue(int prop) {
    // Only index 0 (AMOUNT) is accepted; any other index throws CatalogLoadingException.
    if (prop in [AMOUNT]) {
      return amount
    } else
      throw new CatalogLoadingException("Payment - propiedad no vÃ¡lida:${prop}")
  }

  @Override
  double getNumericValueRounded(int prop) {
    if (prop in [AMOUNT]) {
      // Rounding goes through Configuration.roundDecimal; the stored amount itself is left
      // unrounded.
      return Configuration.roundDecimal(amount)
    } else
      throw new CatalogLoadingException("Payment - propiedad no vÃ¡lida:${prop}")
  }

  @Override
  double applyNumericValueRound(int prop, double value) {
    if (prop in [AMOUNT]) {
      // Rounds the value passed in, not the stored amount; prop only selects which property's rule
      // applies.
      return Configuration.roundDecimal(value)
    } else
      throw new CatalogLoadingException("Payment - propiedad no vÃ¡lida:${prop}")
  }

  @Override
  void setNumericValue(int prop, double inc) {
    if (prop in [AMOUNT])
      amount = inc
    else
      throw new CatalogLoadingException("Payment - propiedad no vÃ¡lida:${prop}")
  }

  @Override
  void loadValues(Map<String, String> args) {
    // The superclass loads its keys first. Here only keys present in args overwrite fields, so
    // absent ones keep their '-' or zero defaults.
    super.loadValues(args)

    if (args.containsKey('type'))
      setType(args['type'])

    if (args.containsKey('id'))
      setId(args['id'])

    if (args.containsKey('plan'))
      setPlan(args['plan'])

    if (args.containsKey('prefix'))
      setPrefix(args['prefix'])

    if (args.containsKey('amount'))
      // Double.parseDouble throws NumberFormatException on non-numeric text; for example, "12.5"
      // becomes 12.5.
      this.amount = Double.parseDouble(args['amount'])

    if (args.containsKey('itemamount'))
      this.itemamount = Double.parseDouble(args['itemamount'])

    if (args.containsKey('bank'))
      setBank(args['bank'])

    if (args.containsKey('installments'))
      setInstallments(args['installments'])

    if (args.containsKey('balance'))
      // Groovy's toBoolean treats "true", "y" and "1" as true, ignoring case, and everything else
      // as false.
      setBalance(args['balance'].toBoolean())

    if (args.containsKey('payCreditCampaign'))
      setPayCreditCampaign(args['payCreditCampaign'])

    if (args.containsKey('pocket'))
      setPocket(args['pocket'])

    if (args.containsKey('pointsType'))
      // Assigns the field directly, bypassing setPointsType, so "VIP" stays "VIP" rather than
      // being lowercased.
      this.pointsType = args['pointsType']

    // Runs last, so it sees every field loaded above.
    afterLoadValues()
  }

  @Override
  Map buildRespMap() {

    try {
      log.info("payment.buildXml")

      // LinkedHashMap keeps the attributes in insertion order; superclass entries added next
      // overwrite any key with the same name.
      LinkedHashMap attrs = [type: type, id: id, plan: plan, prefix: prefix, amount: Configuration.format(amount), seq: getSequence().toString()]
      attrs.putAll(super.getValuesAsMap())

      return attrs

    } catch (Exception ex) {
      // Any failure is only logged, and the method then returns null, so callers must handle a
      // null map.
      log.severe("payment.buildXml: ${ex.message} ${ExceptionHelper.stacktrace(ex)}")
    }

    return null
  }

  String getType() {
    return type
  }

  String getId() {
    return id
  }

  String getPlan() {
    return plan
  }

  boolean getBalance() {
    return balance
  }

  boolean isBalance() {
    return balance
  }

  void setBalance(boolean balance) {
    this.balance = balance
  }

  String getPayCreditCampaign() {
    return payCreditCampaign
  }

  String[] getPrefixGroup() {
    return prefixGroup
  }

  String getPointsType() {
    return pointsType
  }

  /**
   * Lets callers pass the amount index to the numeric accessors.
   */
  static final int getAMOUNT() {
    return AMOUNT
  }
}
