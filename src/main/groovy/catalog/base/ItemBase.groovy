/*
 * Represents one catalog line item: its price, quantity, magnitude and taxes, plus lowercased
 * classification fields (code, four levels, supplier, brand) and promotion data. loadValues lets
 * the parent class load its own keys first, then parses the optional keys from a string map, and
 * finally calls afterLoadValues to record the original price and compute the price with taxes. The
 * integer constants select one of four numeric properties for reading, rounding or proportional
 * rescaling. Response maps render formatted values for callers, and unGroup splits a multi-unit
 * item into single-unit clones with derived sequence numbers.
 */
package catalog.base

import cache.Configuration

import catalog.extension.ItemBaseExtension

import exceptions.CatalogLoadingException

import groovy.transform.AutoClone
import groovy.transform.Sortable
import groovy.transform.ToString

import helpers.ExceptionHelper
import helpers.TicketHelper

import java.text.SimpleDateFormat
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Instances are ordered by unitprice alone. The clone() generated here is what unGroup uses to
 * copy every field into each unit.
 */
@ToString
@AutoClone
@Sortable(includes = "unitprice")
class ItemBase extends ItemBaseExtension implements Serializable, Cloneable, Comparable<ItemBase>{
    double unitprice
    double qty=1
    /**
     * Extended price for the whole quantity, not per unit; unGroup divides it by qty to get the
     * unit share.
     */
    double xprice=0
    /**
     * Snapshot of xprice taken by afterLoadValues, so later rescaling leaves the loaded price
     * recoverable.
     */
    double xpriceOriginal=0
    double magnitude
    String code="-"
    String level1="-", level2="-", level3="-", level4="-"
    String supplier="-"
    String brand="-"
    /**
     * Kept as text; loadValues fills both this and originalDiscountable from the same key.
     */
    String discountable="true"
    String originalDiscountable="true"
    /**
     * Derived as xprice + taxes after loading and then rescaled together with the other numeric
     * properties.
     */
    double priceWithTaxes
    double unitCostPrice=0
    boolean discontinuous=false
    boolean lowTurnover=false
    boolean keyProduct=false
    boolean manualDiscount=false
    double taxes=0
    double unitXPriceOriginal=0
    /**
     * Stored per unit: loadValues divides the loaded amount by magnitude, or by qty when magnitude
     * is 0.
     */
    double calCouponVal=0
    String priceListId
    Date priceListLastUpdate
    String supplierItem
    Double supplierItemAmount=0
    String supplierFinancial
    Double supplierFinancialAmount=0
    boolean applyCatalogRedeem = false
	String redeemOption
	/**
	 * Filled from the map keys "price2" and "qty2"; the third tier uses "price3" and "qty3".
	 */
	double unitprice2=0
	double qty2=1
	double unitprice3=0
	double qty3=1
	String productCode="-"
    String barcode="-"
	/**
	 * Holds the first sequence this item received; setSequence fills it only while it is still 0.
	 */
	int seqOriginal
    /**
     * Group totals captured by unGroup before splitting, so each unit clone keeps the totals of
     * the line it came from.
     */
    double seqOriginalQty=1
    double seqOriginalXprice=0
    double seqOriginalXpriceOriginal=0
        
    /**
     * Selectors accepted by the numeric accessor methods; any other value raises
     * CatalogLoadingException.
     */
    static final int XPRICE = 0
    static final int QTY = 1
    static final int MAGNITUDE = 2
    static final int PRICE_WITH_TAXES = 3
	
    private static final transient Logger log = Logger.getLogger("catalog.base.ItemBase")
    
    /**
     * These setters lowercase their input, and loadValues routes map values through them; a null
     * argument raises NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.toLowerCase()
    }

    public void setLevel1(String level1) {
        this.level1 = level1.toLowerCase()
    }

    public void setLevel2(String level2) {
        this.level2 = level2.toLowerCase()
    }

    public void setLevel3(String level3) {
        this.level3 = level3.toLowerCase()
    }

    public void setLevel4(String level4) {
        this.level4 = level4.toLowerCase()
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier.toLowerCase()
    }

    public void setBrand(String brand) {
        this.brand = brand.toLowerCase()
    }
    
    @Override
    public double getNumericValue(int prop){
        switch(prop){
            case XPRICE: return this.xprice
            case QTY:   return this.qty
            case MAGNITUDE: return this.magnitude
            case PRICE_WITH_TAXES: return this.priceWithTaxes
            default: throw new CatalogLoadingException("Item - propiedad no vÃ¡lida:"+prop)
        }
    }
    
    @Override
    public double getNumericValueRounded(int prop){
        switch(prop){
            // Money values use decimal rounding, while qty and magnitude use countable rounding.
            case XPRICE: return Configuration.roundDecimal(this.xprice)
            case QTY: return Configuration.roundCountable(this.qty)
            case MAGNITUDE: return Configuration.roundCountable(this.magnitude)
            case PRICE_WITH_TAXES: return Configuration.roundDecimal(this.priceWithTaxes)
            default: throw new CatalogLoadingException("Item - propiedad no vÃ¡lida:"+prop)
        }
    }
    
    @Override
    public double applyNumericValueRound(int prop, double value){
        switch(prop){
            case XPRICE: return Configuration.roundDecimal(value)
            case QTY: return Configuration.roundCountable(value)
            case MAGNITUDE: return Configuration.roundCountable(value)
            case PRICE_WITH_TAXES: return Configuration.roundDecimal(value)
            default: throw new CatalogLoadingException("Item - propiedad no vÃ¡lida:"+prop)
        }
    }
    
    // Sets the given property and rescales the other values proportionally
    @Override
    public void setNumericValue(int prop, double inc){
        double unitXPrice
        switch(prop){
            // Scales the other values by inc / old xprice before xprice is overwritten; assigning
            // it first would make the ratio 1. Example: xprice 100, qty 2, priceWithTaxes 121, inc
            // 50 gives qty 1 and priceWithTaxes 60.5. An xprice of 0 produces Infinity or NaN
            // rather than an exception.
            case XPRICE:
            this.qty = (inc * this.qty) / this.xprice
            this.magnitude = (inc * this.magnitude) / this.xprice
            this.priceWithTaxes = (inc * this.priceWithTaxes) / this.xprice
            this.xprice = inc
            break
            case QTY:
            // Example: xprice 30, qty 3, inc 5 gives a unit price of 10 and a new xprice of 50,
            // and priceWithTaxes is scaled by 5/3.
            unitXPrice = this.xprice / this.qty
            this.priceWithTaxes = (inc * this.priceWithTaxes) / this.qty
            this.qty = inc
            this.xprice = inc * unitXPrice
            break
            case MAGNITUDE:
            // The unit price per magnitude is held, so xprice and qty follow the new magnitude
            // proportionally.
            unitXPrice = this.xprice / this.magnitude
            this.qty = (inc * this.qty) / this.magnitude
            this.priceWithTaxes = (inc * this.priceWithTaxes) / this.magnitude
            this.magnitude = inc
            this.xprice = inc * unitXPrice
            break
            case PRICE_WITH_TAXES:
            // Every other value is scaled by the ratio of the new to the old priceWithTaxes, which
            // is assigned last.
            this.qty = (inc * this.qty) / this.priceWithTaxes
            this.magnitude = (inc * this.magnitude) / this.priceWithTaxes
            this.xprice = (inc * this.xprice) / this.priceWithTaxes
            this.priceWithTaxes = inc
            break
            default: throw new CatalogLoadingException("Item - propiedad no vÃ¡lida:"+prop)
        }
    }
    
    @Override
    public void loadValues(Map<String, String> args) {
        // Each key is optional, and an absent key leaves the current value; a malformed number
        // raises NumberFormatException.
        super.loadValues(args)
        if(args.containsKey("xprice"))
            this.xprice = Double.parseDouble(args.get("xprice"))
        if(args.containsKey("qty"))
            this.qty = Double.parseDouble(args.get("qty"))
        if(args.containsKey("code"))
            this.setCode(args.get("code"))
        if(args.containsKey("brand"))
            this.setBrand(args.get("brand"))
        if(args.containsKey("supplier"))
            this.setSupplier(args.get("supplier"))
        if(args.containsKey("discountable")){
            this.setDiscountable(args.get("discountable"))
            this.setOriginalDiscountable(args.get("discountable"))
        }
        if(args.containsKey("level1"))
            this.setLevel1(args.get("level1"))
        if(args.containsKey("level2"))
            this.setLevel2(args.get("level2"))
        if(args.containsKey("level3"))
            this.setLevel3(args.get("level3"))
        if(args.containsKey("level4"))
            this.setLevel4(args.get("level4"))
        if(args.containsKey("unitprice"))
            this.unitprice = Double.parseDouble(args.get("unitprice"))
        if(args.containsKey("magnitude"))
            this.magnitude = Double.parseDouble(args.get("magnitude"))
		if("taxes" in args.keySet())
			this.taxes = Double.parseDouble(args.get("taxes"))
        if(args.containsKey("unitCostPrice"))
            this.unitCostPrice = Double.parseDouble(args.get("unitCostPrice"))
        // A flag becomes true only when its text equals "true" ignoring case; any other text sets
        // it false.
        if(args.containsKey("discontinuous"))
            this.setDiscontinuous(((String)args.get("discontinuous")).toLowerCase() == "true")
        if(args.containsKey("lowTurnover"))
            this.setLowTurnover(((String)args.get("lowTurnover")).toLowerCase() == "true")
        if(args.containsKey("keyProduct"))
            this.setKeyProduct(((String)args.get("keyProduct")).toLowerCase() == "true")
        if(args.containsKey("applyCatalogRedeem"))
            this.applyCatalogRedeem = ((String)args.get("applyCatalogRedeem")).toLowerCase() == "true"
        if(args.containsKey("redeemOption"))
            this.redeemOption = args.get("redeemOption")
        // Relies on magnitude and qty having been parsed above. Example: 30 with magnitude 3 is
        // stored as 10; with magnitude 0 and qty 2 it is stored as 15.
        if(args.containsKey("calCouponVal")){
            this.calCouponVal = Double.parseDouble(args.get("calCouponVal"))
            if(this.magnitude!=0)
                this.calCouponVal=this.calCouponVal/this.magnitude
            else
                this.calCouponVal=this.calCouponVal/this.qty
        }
		if(args.containsKey("qty2"))
			this.qty2 = Double.parseDouble(args.get("qty2"))
		if(args.containsKey("price2"))
			this.unitprice2 = Double.parseDouble(args.get("price2"))
		if(args.containsKey("qty3"))
			this.qty3 = Double.parseDouble(args.get("qty3"))
		if(args.containsKey("price3"))
			this.unitprice3 = Double.parseDouble(args.get("price3"))
		// Unlike code and brand, productCode and barcode are stored without lowercasing.
		if(args.containsKey("productCode")){
			productCode = args.get("productCode")
        }
		if(args.containsKey("barcode")){
			barcode = args.get("barcode")
        }
        // Runs last so the snapshots use the xprice, qty and taxes just loaded.
        this.afterLoadValues()
    }
    
    @Override
    public void afterLoadValues(){
        // Example: xprice 90, qty 3, taxes 15 gives unitXPriceOriginal 30 and priceWithTaxes 105.
        // A qty of 0 yields Infinity or NaN here.
        this.unitXPriceOriginal = this.xprice / this.qty
        this.xpriceOriginal = this.xprice
        this.priceWithTaxes = this.xprice + this.taxes
    }
    
	public Map buildRespMap(){
		try{
			log.info("item.buildRespMap")
            LinkedHashMap attrs = ["code": this.code, "xprice": Configuration.format(this.xprice),
                "qty": Configuration.format(this.qty), "brand": this.brand, "supplier": this.supplier,
                    "discountable": this.discountable, "originalDiscountable": this.originalDiscountable, "level1": this.level1,
                    "level2": this.level2, "level3": this.level3, "level4": this.level4, "unitprice": Configuration.format(this.unitprice),
                    "magnitude": Configuration.format(this.magnitude), "priceWithTaxes": Configuration.format(priceWithTaxes),
                    "seq":getSequence().toString()]
            
            // The parent's entries are added afterwards, so any key they share replaces the value
            // set above.
            attrs.putAll( super.getValuesAsMap() )
            return attrs
        }catch(Exception ex){
			// After logging, the method ends without a value, so callers receive null.
			if(log.isLoggable(Level.SEVERE)) log.severe("Item.buildRespMap: "+ex.getMessage()+" "+ExceptionHelper.stacktrace(ex))
        }
    }
    
	public Map<String,String> getPriceResponseFields(){
		try{
			log.info("-->item.getPriceResponseFields")
			LinkedHashMap itemMap = [:]
			
			itemMap.put("code", this.code)
			itemMap.put("xprice",Configuration.format(this.xprice))
			itemMap.put("qty", Configuration.format(this.qty))
			itemMap.put("unitprice", Configuration.format(this.unitprice))
			itemMap.put("magnitude", Configuration.format(this.magnitude))
			itemMap.put("seq",getSequence().toString())
			// Formats the date as dd/MM/yyyy HH:mm:ss, or writes "-" when none is set.
			itemMap.put("priceLastUpdate",priceListLastUpdate==null?"-":new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(priceListLastUpdate))
			// Supplier entries appear only when the name is non-null and non-empty (Groovy truth).
			if(supplierItem){
				itemMap.put("supplierItem",supplierItem)
				itemMap.put("supplierItemAmount",Configuration.format(supplierItemAmount.doubleValue()))
			}
			if(supplierFinancial){
				itemMap.put("supplierFinancial",supplierFinancial)
				itemMap.put("supplierFinancialAmount",Configuration.format(supplierFinancialAmount.doubleValue()))
			}
			itemMap.put("priceListId",priceListId)
			itemMap.put("discountable", this.discountable)
			itemMap.put("originalDiscountable", this.originalDiscountable)
			itemMap.put("manualDiscount", this.manualDiscount as String)
			
			return itemMap
		}catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)) log.severe("<--item.getPriceResponseFields: "+ex.getMessage()+" "+ExceptionHelper.stacktrace(ex))
        }
	}
	
    /**
     * getPriceResponseFields already catches its own exceptions, so a failure there reaches the
     * caller as null rather than through this catch.
     */
    public Map buildPriceResponseMap(){
		try{
			log.fine("-->item.buildXmlPriceResponse")
			return this.getPriceResponseFields()
        }catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)) log.severe("<--item.buildXmlPriceResponse: "+ex.getMessage()+" "+ExceptionHelper.stacktrace(ex))
        }
    }
	
	@Override
	public void setSequence(Integer seq){
		super.setSequence(seq)
		// Because clones copy a non-zero seqOriginal, the unit items made by unGroup keep the
		// parent's original sequence.
		if(seqOriginal==0){
			seqOriginal=seq
		}
	}
    
	// Splits this item into single-unit clones keyed by their new sequence
	public Map<Integer,ItemBase> unGroup(){
		LinkedHashMap items = [:]
        // qty is truncated for the clone count, while unit shares divide by the full qty. Example:
        // qty 2.5 gives 2 clones, each priced at xprice / 2.5.
        int q = (int)this.qty
        double qXprice = xprice/qty
        double qXpriceOriginal = xpriceOriginal/qty
        double qPriceWithTaxes = priceWithTaxes/qty
        // Unit sequences are GROUPSEQBASE times the parent sequence, plus 1 through q.
        int qSec=TicketHelper.GROUPSEQBASE*this.getSequence()
        // Set before the loop so each clone copies these group totals.
        seqOriginalQty=this.qty
        seqOriginalXprice=this.xprice
        seqOriginalXpriceOriginal=this.xpriceOriginal
		for(int sq=0; sq < q; sq++){
			// Each clone starts with all of this item's fields and then has only its per-unit
			// values overwritten.
			ItemBase itm = this.clone()
			itm.setQty(1)
			itm.setXprice(qXprice)
			itm.setXpriceOriginal(qXpriceOriginal)
            itm.setPriceWithTaxes(qPriceWithTaxes)
			itm.setSequence(qSec+sq+1)
			// Keyed by the new sequence; map insertion order follows ascending unit sequence.
			items.put(itm.getSequence(),itm)
		}
		return items
	}

}
