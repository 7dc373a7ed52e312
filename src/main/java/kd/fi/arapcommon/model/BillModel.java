package kd.fi.arapcommon.model;

/**
 * 单据字段标识：各应收应付单据的分录名不同，分录字段以 分录.字段 引用
 */
public class BillModel {

    public final String HEAD_BILLNO = "billno";
    public final String HEAD_ORG = "org";
    public final String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    public final String HEAD_PRICETAXTOTAL = "pricetaxtotal";

    /** 明细分录 */
    public final String ENTRY;
    public final String ENTRY_PK;
    public final String E_SEQ = "seq";
    public final String E_SOURCEBILLID = "e_sourcebillid";
    public final String E_SOURCEBILLENTRYID = "e_sourcebillentryid";
    public final String E_BASEUNITQTY = "e_baseunitqty";
    public final String E_PRICETAXTOTAL = "e_pricetaxtotal";

    /** 计划行分录，无计划行的单据为 null */
    public final String P_ENTRY;
    public final String P_ENTRY_PK;
    public final String P_PLANPRICETAX = "planpricetax";

    BillModel(String entry, String planEntry) {
        this.ENTRY = entry;
        this.ENTRY_PK = entry + ".id";
        this.P_ENTRY = planEntry;
        this.P_ENTRY_PK = planEntry == null ? null : planEntry + ".id";
    }
}
