/*
 * Holds a ticket's header fields and seven maps of catalog elements (items, coupons, events,
 * payments, customers, loyalty cards and benefits), each keyed by the element's sequence number.
 * loadValues reads header attributes from a string map, clearing the ticket first when init-tck is
 * true, and getValuesAsMap writes them back out as strings. addElement and getOrCreateElement
 * create or reuse an element by type name and sequence, then load its attributes. consume
 * subtracts a pattern ticket's quantities or amounts from matching elements, update overwrites
 * elements by key, and removeElement drops them. The ungrouped flag is set when an item with
 * quantity above one is split, and it makes removeElement and getAllElements work through each
 * item's original sequence.
 */
package catalog.base

import cache.Configuration

import catalog.Benefit
import catalog.CatalogBase
import catalog.Coupon
import catalog.Customer
import catalog.Event
import catalog.Item
import catalog.Loyaltycard
import catalog.Payment
import catalog.Ticket
import catalog.extension.TicketBaseExtension

import engine.benefit.LimitStatus

import exceptions.CatalogLoadingException

import groovy.transform.AutoClone
import groovy.transform.AutoCloneStyle
import groovy.transform.ToString

import helpers.TicketHelper

import java.text.SimpleDateFormat
import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

import prefixGroup.PrefixGroupManager

import prices.PriceListManager

/**
 * The SERIALIZATION clone style copies the whole object graph through Java serialization, so every
 * field value, including the element maps and their elements, must be serializable for clone() to
 * succeed.
 */
@ToString
@AutoClone(style = AutoCloneStyle.SERIALIZATION)
public abstract class TicketBase extends TicketBaseExtension implements Serializable, Cloneable {

  /**
   * Selector codes accepted by getCatalog, one per element map; any other number makes getCatalog
   * throw.
   */
  static final int ITEMS = 1
  static final int COUPONS = 2
  static final int EVENTS = 3
  static final int PAYMENTS = 4
  static final int CUSTOMERS = 5
  static final int LOYALTYCARDS = 6
  static final int BENEFITS = 7

  /**
   * clear restores this '-' default, and getValuesAsMap falls back to '-' when the value is null
   * or empty.
   */
  String companyId = '-'
  /**
   * clear does not reset store and terminal; cloneHeader copies both.
   */
  String store = '0'
  String terminal = '0'
  String channel = ''
  String storeChain = ''
  String format = ''
  String zone = ''
  String subZone = ''
  /**
   * Defaults to the construction time. clear leaves it unchanged, and loadValues replaces it only
   * when date-time is present.
   */
  Date date = new Date()
  /**
   * loadValues resets this to an empty string whenever messageId is absent.
   */
  String messageid = ''
  boolean voidTrx = false
  boolean response = false
  boolean initTck = false
  boolean evaluate = false
  String status = ''
  String msgVersion = ''
  Integer mapVersion = 0
  boolean offline = false
  String originalTransaction = ''

  //tender
  String tenderGroupCode
  String currencyCode = ''
  boolean extendedResponse = false
  boolean autoCommit = false
  /**
   * clear restores the 'all' default, and loadValues overwrites it only when autoCards is present.
   */
  String autoCards = 'all'


  /**
   * Every map is keyed by the element's own getSequence(), so the key and the element's sequence
   * stay equal when elements enter through getOrCreate* or putAll*.
   */
  Map<Integer, Customer> customers = [:]
  Map<Integer, Item> items = [:]
  Map<Integer, Coupon> coupons = [:]
  Map<Integer, Event> events = [:]
  Map<Integer, Payment> payments = [:]
  Map<Integer, Loyaltycard> loyaltycards = [:]
  Map<Integer, Benefit> benefits = [:]
  /**
   * clear empties both of these limit maps.
   */
  Map<String, Set<LimitStatus>> limitBalances = [:]
  Map<String, Double> trxLimits = [:]

  Integer suggestSeq = 0
  String suggestSeqType = ''
  String benefitGroup = ''
  boolean isCombo = false
  String subTicketIdentifier = ''
  String keyMap
  /**
   * addElement passes keyTicket to saveOriginalValues; cloneHeader copies both keys.
   */
  String keyTicket
  Integer chosenOption = 0
  Set<String> priceListIds = []
  String exclusionDate = ''
  boolean forceParticipants = false
  boolean informLimitBalances = false
  boolean hasToIgnoreLimits = false
  boolean forceTotalPayment = false
  boolean skipPointsInMdc = false
  boolean ignoreBalances = false
  /**
   * Set by addElement when an item is split into several entries; removeElement and getAllElements
   * then treat items by their original sequence.
   */
  boolean ungrouped = false
  boolean responseJson = false

  private static transient final Logger log = Logger.getLogger('catalog.base.TicketBase')

  public abstract Ticket cloneTicket() // to be implemented in real classes

  /**
   * super.clear() runs first, then only the listed fields are reset; store, terminal, date,
   * messageid, suggestSeq, autoCommit and informLimitBalances keep their values.
   */
  public void clear() {
    super.clear()
    this.companyId = '-'
    this.voidTrx = false
    this.response = false
    this.initTck = false
    this.evaluate = false
    this.status = ''
    this.msgVersion = ''
    this.mapVersion = 0
    this.offline = false
    this.originalTransaction = ''
    this.customers.clear()
    this.items.clear()
    this.coupons.clear()
    this.events.clear()
    this.payments.clear()
    this.loyaltycards.clear()
    this.benefits.clear()
    this.forceParticipants = false
    this.channel = ''
    this.storeChain = ''
    this.format = ''
    this.zone = ''
    this.subZone = ''
    this.tenderGroupCode = ''
    this.currencyCode = ''
    this.priceListIds.clear()
    this.limitBalances.clear()
    this.trxLimits.clear()
    this.extendedResponse = false
    this.autoCards = 'all'
    this.ungrouped = false
  }
  /**
   * return the collection of one of its attributes depending on the number passed as parameter
   */
  public Map<Integer, CatalogBase> getCatalog(int catalogNumber) {
    // Events can be reached here even though consume never subtracts events.
    switch (catalogNumber) {
      case ITEMS: return this.items
      case COUPONS: return this.coupons
      case EVENTS: return this.events
      case PAYMENTS: return this.payments
      case CUSTOMERS: return this.customers
      case LOYALTYCARDS: return this.loyaltycards
      case BENEFITS: return this.benefits
    }
    // An unrecognised selector is logged and then raised as a CatalogLoadingException.
    log.severe('Ticket: getCatalog - propiedad no vÃ¡lida')
    throw new CatalogLoadingException("Catalogo - propiedad no vÃ¡lida:" + catalogNumber)
  }

  /**
   * Consumes (subtracts) from the current ticket the catalog elements which are included in the parameter.
   *
   * @param ticket the pattern ticket
   */
  public void consume(Ticket ticket) {
    // Element types are processed in this order and events are skipped. An exception is logged and
    // not rethrown, so subtractions made before the failure remain while later ones are not
    // applied.
    try {
      ticket.getItems().each {k, Item sub -> this.consume(sub)}
      ticket.getCoupons().each {k, Coupon sub -> this.consume(sub)}
      ticket.getCustomers().each {k, Customer sub -> this.consume(sub)}
      ticket.getPayments().each {k, Payment sub -> this.consume(sub)}
      ticket.getLoyaltycards().each {k, Loyaltycard sub -> this.consume(sub)}
      ticket.getBenefits().each {k, Benefit sub -> this.consume(sub)}
    } catch(Exception ex) {
      log.severe('Ticket.consume')
      if(log.isLoggable(Level.SEVERE)) { log.severe(ex.getMessage() ) }
    }
  }

  public void consume(Item sub) {
    if (items.containsKey(sub.getSequence())) {
      Item i = items[(sub.getSequence())]
      // Items are consumed by price, not quantity. For example, a current xprice of 10 minus a
      // pattern xprice of 4 leaves a delta of 6, which is stored back.
      double delta = i.getXprice() - sub.getXprice()
      // The delta is compared after Configuration.roundDecimal, so a result of 10 - 10 = 0, or a
      // negative result, removes the item instead of storing it.
      if (Configuration.roundDecimal(delta) <= 0) {
        items.remove(sub.getSequence())
      } else {
        i.setNumericValue(ItemBase.XPRICE, delta)
      }
    }
  }

  public void consume(Coupon sub) {
    if (coupons.containsKey(sub.getSequence())) {
      Coupon c = coupons[(sub.getSequence())]
      // An equal quantity removes the coupon. Otherwise the stored quantity is reduced by the
      // pattern's quantity, so 5 minus 2 leaves 3.
      if (sub.getQty() == c.getQty()) {
        coupons.remove(sub.getSequence())
      } else {
        c.setNumericValue(CouponBase.QTY, c.getQty() - sub.getQty())
      }
    }
  }

  public void consume(Customer sub) {
    if (customers.containsKey(sub.getSequence())) {
      Customer c = customers[(sub.getSequence())]
      // Same rule for points: equal points remove the customer, and otherwise the difference is
      // stored, so 100 minus 30 leaves 70.
      if (sub.getPoints() == c.getPoints()) {
        customers.remove(sub.getSequence())
      } else {
        c.setNumericValue(CustomerBase.POINTS, c.getPoints() - sub.getPoints())
      }
    }
  }

  public void consume(Payment sub) {
    if (payments.containsKey(sub.getSequence())) {
      Payment p = payments[(sub.getSequence())]
      // Equal amounts remove the payment; otherwise the remaining amount is stored, so 50 minus 20
      // leaves 30.
      if (sub.getAmount() == p.getAmount()) {
        payments.remove(sub.getSequence())
      } else {
        p.setNumericValue(PaymentBase.AMOUNT, p.getAmount() - sub.getAmount())
      }
    }
  }

  public void consume(Loyaltycard sub) {
    if (loyaltycards.containsKey(sub.getSequence())) {
      Loyaltycard c = loyaltycards[(sub.getSequence())]
      // Equal amounts remove the card entry; otherwise the difference becomes its new amount.
      if (sub.getAmount() == c.getAmount()) {
        loyaltycards.remove(sub.getSequence())
      } else {
        c.setNumericValue(LoyaltycardBase.AMOUNT, c.getAmount() - sub.getAmount())
      }
    }
  }

  public void consume(Benefit sub) {
    // Equal amounts remove the benefit; otherwise the difference is written through the
    // ExternalBenefitBase.AMOUNT field code.
    if (sub.getSequence() in benefits.keySet()) {
      Benefit b = benefits[(sub.getSequence())]
      if (sub.getAmount() == b.getAmount()) {
        benefits.remove(sub.getSequence())
      } else {
        b.setNumericValue(ExternalBenefitBase.AMOUNT, b.getAmount() - sub.getAmount())
      }
    }
  }

  /**
   * Updates the current ticket with the specified one. Updates the appropriate
   * collections.
   *
   * @param ticket the ticket holding the new values
   */
  public void update(Ticket ticket) {
    // A null ticket makes this a no-op.
    if (! ticket) {
      return
    }
    // traspasa los elementos para ser actualizados en los catalogos correspondientes
    ticket.getCustomers().each { k, v ->
      customers[(k)] = v
    }
    ticket.getItems().each { k, v ->
      items[(k)] = v
    }
    ticket.getCoupons().each { k, v ->
      coupons[(k)] = v
    }
    ticket.getEvents().each { k, v ->
      events[(k)] = v
    }
    ticket.getPayments().each { k, v ->
      payments[(k)] = v
    }
    ticket.getLoyaltycards().each { k, v ->
      loyaltycards[(k)] = v
    }
    ticket.getBenefits().each { k, v ->
      benefits[(k)] = v
    }
  }

  /**
   * Boolean method that returns whether there are elements in the ticket.
   *
   * @return true if the ticket has elements
   */
  public boolean hasElements() {
    // True as soon as any one of the seven maps holds an entry.
    return ! (customers.isEmpty() && items.isEmpty() && coupons.isEmpty() && events.isEmpty() && payments.isEmpty() && loyaltycards.isEmpty() && benefits.isEmpty())
  }

  /**
   * Each element is keyed by its own sequence; later elements with the same sequence overwrite
   * earlier ones, in this and the other putAll methods.
   */
  public void putAllCustomers(Collection<Customer> newCustomers) {
    newCustomers.each { v ->
      customers.put(v.getSequence(), v)
    }
  }

  public void putAllItems(Collection<Item> newItems) {
    newItems.each { v ->
      items.put(v.getSequence(), v)
    }
  }

  public void putAllCoupons(Collection<Coupon> newCoupons) {
    newCoupons.each { v ->
      coupons.put(v.getSequence(), v)
    }
  }

  public void putAllEvents(Collection<Event> newEvents) {
    newEvents.each { v ->
      events.put(v.getSequence(), v)
    }
  }

  public void putAllPayments(Collection<Payment> newPayments) {
    newPayments.each { v ->
      payments.put(v.getSequence(), v)
    }
  }

  public void putAllLoyaltycards(Collection<Loyaltycard> newLoyaltycards) {
    newLoyaltycards.each { v ->
      loyaltycards.put(v.getSequence(), v)
    }
  }

  public void putAllBenefits(Collection<Benefit> newBenefits) {
    newBenefits.each { v ->
      benefits.put(v.getSequence(), v)
    }
  }

  @Override
  void loadValues(Map<String, String> args) {

    // When init-tck is absent, clearFirst stays null and counts as false in Groovy. Clearing
    // happens before super.loadValues, so values from this same map are not wiped.
    Boolean clearFirst = (args['init-tck'] != null) ? args['init-tck'].toBoolean() : null
    if (clearFirst) {
      this.clear()
    }

    super.loadValues(args)

    if (args.containsKey('date-time')) {

      // The pattern is chosen by length: a 19-character value is parsed with seconds, and any
      // other length is parsed with hours and minutes only.
      if ('yyyy-MM-dd HH:mm:ss'.length() == args['date-time']?.length()) {
        date = Date.parse('yyyy-MM-dd HH:mm:ss', args['date-time'])
      }
      else {
        date = Date.parse('yyyy-MM-dd HH:mm', args['date-time'])
      }
    }

    if (args.containsKey('messageId')) {
      messageid = args['messageId']
    }
    else {
      messageid = ''
    }

    if (args.containsKey('map-version')) {
      mapVersion = args['map-version'].toInteger()
    }

    // A missing or empty offline value gives false.
    offline = args['offline'] ? args['offline'].toBoolean() : false

    if (args.containsKey('originalTransaction')) {
      originalTransaction = args['originalTransaction'].toString()
    }

    if (args.containsKey('companyId')) {
      companyId = args['companyId'].toString()
    }

    // These flags reset to false when their key is absent, unlike channel or zone, which keep
    // their previous value. response is read from the map key, while getValuesAsMap writes it
    // under response.
    voidTrx = args.containsKey('void-trx') && args['void-trx'].toBoolean()
    response = args.containsKey('map') && args['map'].toBoolean()
    initTck = args.containsKey('init-tck') && args['init-tck'].toBoolean()
    evaluate = args.containsKey('evaluate') && args['evaluate'].toBoolean()

    // Both take null when their key is absent.
    status = args['status']
    msgVersion = args['msg-version']
    // A missing or empty suggest-seq gives 0; a non-numeric value makes Integer.parseInt throw.
    suggestSeq = Integer.parseInt( args['suggest-seq'] ? args['suggest-seq'] : '0')
    suggestSeqType = args['suggest-seq-type'] ? args['suggest-seq-type'] : ''
    if(args['chosenOption'] != null) {
      chosenOption = args['chosenOption'].toInteger()
    }
    if(args.containsKey('channel')) {
      channel = args['channel']
    }
    if(args.containsKey('storeChain')) {
      storeChain = args['storeChain']
    }
    if(args.containsKey('format')) {
      format  = args['format']
    }
    if(args.containsKey('zone')) {
      zone  = args['zone']
    }
    if(args.containsKey('subZone')) {
      subZone  = args['subZone']
    }
    if(args.containsKey('tenderGroupCode')) {
      // This goes through the setter, so the code is stored lowercased and trimmed.
      this.setTenderGroupCode args['tenderGroupCode']
    }
    if(args.containsKey('currencyCode')) {
      currencyCode  = args['currencyCode']
    }
    // The limitBalances attribute drives informLimitBalances; a missing or empty value gives
    // false.
    informLimitBalances = (args['limitBalances']) ? args['limitBalances'].toBoolean() : false
    extendedResponse = args.containsKey('extendedResponse') && args['extendedResponse'].toBoolean()
    autoCommit = args.containsKey('autoCommit') && args['autoCommit'].toBoolean()
    if(args.containsKey('autoCards')) {
      autoCards = args['autoCards'].toString()
    }
  }

  @Override
  public Map<String, String> getValuesAsMap() {
    // The entries from the superclass are kept and this class's header values are added on top.
    Map values = super.getValuesAsMap()

    // The date is always written with seconds, so loadValues reads it back with the 19-character
    // pattern.
    values.put('date-time', new SimpleDateFormat('yyyy-MM-dd HH:mm:ss').format(date))
    values.put('messageId', messageid)
    // map-version is omitted when it is null or 0.
    if (mapVersion) {
      values.put('map-version', mapVersion.toString())
    }
    values.put('offline', Boolean.toString(offline))
    values.put('originalTransaction', originalTransaction)
    values.put('companyId', this.companyId ?: '-')
    values.put('void-trx', Boolean.toString(voidTrx))
    values.put('response', Boolean.toString(response))
    values.put('init-tck', Boolean.toString(initTck))
    values.put('evaluate', Boolean.toString(evaluate))
    values.put('status', status)
    values.put('msg-version', msgVersion)
    values.put("suggest-seq", suggestSeq.toString())
    values.put("suggest-seq-type", suggestSeqType)
    values.put("suggest-seq" , suggestSeq.toString())
    values.put("chosenOption", chosenOption.toString())
    values.put("channel", channel)
    values.put("storeChain", storeChain)
    values.put("format", format)
    values.put("zone", zone)
    values.put("subZone", subZone)
    values.put("tenderGroupCode", this.tenderGroupCode)
    values.put("store", this.store)
    values.put("terminal", this.terminal)
    values.put("currencyCode", this.currencyCode)
    values.put('extendedResponse', extendedResponse.toString())
    values.put('autoCommit', autoCommit.toString())
    values.put('autoCards', autoCards)

    return values
  }

  /**
   * Removes the specified element from the collections
   *
   * @param element the collection name
   * @param seq the element sequence
   */
  public void removeElement(String element, int seq){
    // Accepts the same type names as getOrCreateElement. An unknown name throws
    // CatalogLoadingException.
    switch (element) {
      case 'item':
        if (ungrouped){
          // Once items are ungrouped, seq names an original line. findAll collects every split
          // piece with that seqOriginal before any removal, so the map is not changed while it is
          // being scanned.
          Map found = items.findAll{it.value.getSeqOriginal() == seq}
          found.each{items.remove(it.key)}
        }
        else
          items.remove(seq)
        break
      case 'coupon':
        coupons.remove(seq)
        break
      case 'customer':
        customers.remove(seq)
        // Removing a customer or an event is followed by fillPriceListTicket on this ticket.
        PriceListManager.getInstance().fillPriceListTicket(this)
        break
      case 'payment':
        payments.remove(seq)
        break
      case 'event':
        events.remove(seq)
        PriceListManager.getInstance().fillPriceListTicket(this)
        break
      case 'loyaltycard':
        loyaltycards.remove(seq)
        break
      case 'benefit':
        benefits.remove(seq)
        break
      default:
        throw new CatalogLoadingException("unknown elementSet type: " + element)
    }
  }

  /**
   * Adds the specified element from the collections
   *
   * @param element the collection name
   * @param seq the element sequence
   * @param attrs attributes values in a map
   */
  public void addElement(String element, int seq, Map<String, String> attrs) {
    // An element that already exists under this sequence is reused, and the new attributes are
    // loaded over its current values.
    CatalogBase elem = getOrCreateElement(element, seq)
    elem.loadValues(attrs)
    // Splitting applies only when negative discounts are off, the element is an item, its quantity
    // is below 1000 and its sequence is below TicketHelper's group sequence base.
    if (!Configuration.isNegativeDiscount() && element=='item' && elem.getQty()<1000 && seq<TicketHelper.GROUPSEQBASE){
      // Earlier entries whose seqOriginal equals this item's sequence are dropped first, using the
      // iterator's remove so the map can change during traversal.
      for (Iterator it = items.entrySet().iterator(); it.hasNext(); ) {
        if (it.next().value.getSeqOriginal() == elem.getSequence())
        it.remove()
      }
      Map itms = [:]
      // A quantity above 1 is replaced by the entries from unGroup and marks the ticket as
      // ungrouped. Otherwise the element stays under its own sequence.
      if (elem.getQty() > 1){
        itms = elem.unGroup()
        ungrouped = true
      }else
        itms[seq] = elem
      items.putAll(itms)
    }
    // Prefix groups are resolved before the original values are saved with keyTicket and the same
    // attributes.
    loadPrefixGroupsPayment(elem, attrs, this.companyId)
    elem.saveOriginalValues(keyTicket, attrs)
  }

  public void loadPrefixGroupsPayment(CatalogBase elem, Map<String, String> attrs, String companyId) {
    // This applies only to payments. An explicit comma-separated prefixGroup takes precedence over
    // looking up groups from prefix for the company.
    if (elem instanceof Payment) {
      if (attrs.containsKey('prefixGroup')) {
        elem.setPrefixGroupStr(attrs['prefixGroup'])
        elem.setPrefixGroup(StringUtils.split(attrs['prefixGroup'],','))
      }
      else if (attrs.containsKey('prefix')) {
        elem.setPrefixGroup(PrefixGroupManager.getInstance().getListGroupsFromPrefix(attrs['prefix'], companyId))
      }
    }
  }

  public CatalogBase getOrCreateElement(String element, int seq) {

    // Each branch returns the existing element for the sequence or registers a new one.
    switch (element) {
      case 'item':
        return getOrCreateItem(seq)
      case 'coupon':
        return getOrCreateCoupon(seq)
      case 'customer':
        return getOrCreateCustomer(seq)
      case 'payment':
        return getOrCreatePayment(seq)
      case 'event':
        return getOrCreateEvent(seq)
      case 'loyaltycard':
        return getOrCreateLoyaltyCard(seq)
      case 'benefit':
        return getOrCreateBenefit(seq)
      default:
        throw new CatalogLoadingException(
                'unknown elementSet type: ' +element
                )
    }
  }

  /**
   * The element is written back to the map in every case, so a newly created one is registered
   * before its values are loaded. Only this variant takes an Integer.
   */
  public Item getOrCreateItem(Integer seq) {
    Item item = items[(seq)]
    if (! item) {
      item = new Item()
      item.setSequence(seq)
    }
    items[(seq)] = item
    return item
  }

  public Coupon getOrCreateCoupon(int seq) {
    Coupon coupon = coupons[(seq)]
    if (! coupon) {
      coupon = new Coupon()
      coupon.setSequence(seq)
    }
    coupons[(seq)] = coupon
    return coupon
  }

  public Customer getOrCreateCustomer(int seq) {
    Customer customer = customers[(seq)]
    if (! customer) {
      customer = new Customer()
      customer.setSequence(seq)
    }
    customers[(seq)] = customer
    return customer
  }

  public Payment getOrCreatePayment(int seq) {
    Payment payment = payments[(seq)]
    if (! payment) {
      payment = new Payment()
      payment.setSequence(seq)
    }
    payments[(seq)] = payment
    return payment
  }

  public Event getOrCreateEvent(int seq) {
    Event event = events[(seq)]
    if (! event) {
      event = new Event()
      event.setSequence(seq)
    }
    events[(seq)] = event
    return event
  }

  public Loyaltycard getOrCreateLoyaltyCard(int seq) {
    Loyaltycard loyaltycard = loyaltycards[(seq)]
    if (! loyaltycard) {
      loyaltycard = new Loyaltycard()
      loyaltycard.setSequence(seq)
    }
    loyaltycards[(seq)]=  loyaltycard
    return loyaltycard
  }

  public Benefit getOrCreateBenefit(int seq) {
    Benefit benefit = benefits[(seq)]
    if (! benefit) {
      benefit = new Benefit()
      benefit.setSequence(seq)
    }
    benefits[(seq)] = benefit
    return benefit
  }

  /**
   * Elements are returned in a fixed order: coupons, customers, events, items, payments, loyalty
   * cards, then benefits.
   */
  public List<CatalogBase> getAllElements() {
    List<CatalogBase> res = []
    for (Map.Entry<Integer, Coupon> coupon in coupons) {
      res << coupon.getValue()
    }
    for (Map.Entry<Integer, Customer> customer in customers) {
      res << customer.getValue()
    }
    for (Map.Entry<Integer, Event> event in events) {
      res << event.getValue()
    }

    // When the ticket is ungrouped, pieces are grouped by seqOriginal and each group is merged by
    // TicketHelper.reGroupItem, so the result has one item per original line.
    if (ungrouped){
      // ungrouped items are regrouped by their original sequence
      items.values().groupBy{it.getSeqOriginal()}.each{k, v -> res << TicketHelper.reGroupItem(v)}
    }else
      for (Map.Entry<Integer, Item> item in items) {
        res << item.getValue()
      }

    for (Map.Entry<Integer, Payment> payment in payments) {
      res << payment.getValue()
    }
    for (Map.Entry<Integer, Loyaltycard> loyaltyCard in loyaltycards) {
      res << loyaltyCard.getValue()
    }
    for (Map.Entry<Integer, Benefit> benefit in benefits) {
      res << benefit.getValue()
    }
    return res
  }

  /**
   * Only header values are copied; the element maps are not. Fields such as initTck, evaluate and
   * chosenOption are also left out, and the Date object is passed by reference.
   */
  public void cloneHeader(Ticket cloneTicket) {

    super.cloneHeader(cloneTicket)
    cloneTicket.setCompanyId(this.companyId)
    cloneTicket.setStore(this.store)
    cloneTicket.setTerminal(this.terminal)
    cloneTicket.setChannel(this.channel)
    cloneTicket.setStoreChain(this.storeChain)
    cloneTicket.setFormat(this.format)
    cloneTicket.setZone(this.zone)
    cloneTicket.setSubZone(this.subZone)
    cloneTicket.setDate(this.date)
    cloneTicket.setMessageid(this.messageid)
    cloneTicket.setVoidTrx(this.voidTrx)
    cloneTicket.setResponse(this.response)
    cloneTicket.setMapVersion(this.mapVersion)
    cloneTicket.setCurrencyCode(this.currencyCode)
    cloneTicket.setKeyMap(this.keyMap)
    cloneTicket.setKeyTicket(this.keyTicket)
    cloneTicket.setStatus(this.status)
    cloneTicket.setInformLimitBalances(this.informLimitBalances)
    cloneTicket.setExtendedResponse(this.extendedResponse)
    cloneTicket.setAutoCommit(this.autoCommit)
    cloneTicket.setHasToIgnoreLimits(this.hasToIgnoreLimits)
    cloneTicket.setUngrouped(this.ungrouped)
  }
  
  void setTenderGroupCode(String value) {
    // A null value stays null; otherwise the code is lowercased and trimmed, so ' ABC ' becomes
    // 'abc'.
    tenderGroupCode = value?.toLowerCase()?.trim()
  }

  String getTenderGroupCode() {
    return tenderGroupCode
  }

}
