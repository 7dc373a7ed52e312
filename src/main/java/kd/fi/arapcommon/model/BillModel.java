/*
 * Holds the field keys of one receivable or payable bill type. Names that are the same for every
 * type are fixed values, while the detail entry, its id path, the local-currency price-tax total
 * and the plan entry are set by the constructor. The constructor is package-private, so instances
 * come from this package, such as BillModelFactory.
 */
package kd.fi.arapcommon.model;

/**
 * 单据字段标识：各应收应付单据的分录名不同，分录字段以 分录.字段 引用
 */
public class BillModel {

    public final String HEAD_BILLNO = "billno";
    public final String HEAD_ORG = "org";
    public final String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    public final String HEAD_PRICETAXTOTAL = "pricetaxtotal";
    public final String HEAD_QUOTATION = "quotation";
    public final String HEAD_EXCHANGERATE = "exchangerate";
    public final String HEAD_SPLITSCHEME = "splitscheme";
    public final String HEAD_SETTLEMENTTYPE = "settlementtype";
    public final String HEAD_ISBYRECORPAY_RATE = "isbyrecorpayrate";

    /** 明细分录 */
    public final String ENTRY;
    /**
     * Id path of the detail entry, e.g. entry "detailentry" gives "detailentry.id".
     */
    public final String ENTRY_PK;
    public final String E_SEQ = "seq";
    public final String E_SOURCEBILLID = "e_sourcebillid";
    public final String E_SOURCEBILLENTRYID = "e_sourcebillentryid";
    public final String E_BASEUNITQTY = "e_baseunitqty";
    public final String E_PRICETAXTOTAL = "e_pricetaxtotal";
    /** 价税合计本位币 */
    public final String E_PRICETAXTOTALLOC;
    public final String E_COREBILLNO = "e_corebillno";
    public final String E_COREBILLID = "e_corebillid";
    public final String E_SPLITDIMENSION_ID = "e_splitdimensionid";

    /** 计划行分录，无计划行的单据为 null */
    public final String P_ENTRY;
    /**
     * E.g. "planentity.id"; stays null when the bill type has no plan entry.
     */
    public final String P_ENTRY_PK;
    public final String P_PLANPRICETAX = "planpricetax";
    public final String P_PLANPRICETAXLOC = "planpricetaxloc";
    public final String P_UNPLANLOCKAMT = "unplanlockamt";
    public final String P_UNPLANSETTLEAMT = "unplansettleamt";
    public final String P_UNPLANSETTLELOCAMT = "unplansettlelocamt";
    public final String P_PLANDUEDATE = "planduedate";
    public final String P_PLANSETTLETYPE = "plansettletype";
    public final String P_RECORPAY_RATE = "p_recorpayrate";
    public final String P_SPLITDIMENSION_ID = "p_splitdimensionid";
    public final String P_COREBILLNO = "plancorebillno";
    public final String P_COREBILLID = "plancorebillid";

    BillModel(String entry, String planEntry, String priceTaxTotalLoc) {
        this.ENTRY = entry;
        this.ENTRY_PK = entry + ".id";
        this.E_PRICETAXTOTALLOC = priceTaxTotalLoc;
        this.P_ENTRY = planEntry;
        // Guards against building "null.id" when no plan entry is given.
        this.P_ENTRY_PK = planEntry == null ? null : planEntry + ".id";
    }
}
