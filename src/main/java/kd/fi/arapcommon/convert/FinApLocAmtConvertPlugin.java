/*
 * After a push conversion produces payable finance bills, fills each bill's local-currency
 * amounts, unit-conversion quantities, plan-row amounts, due date and, for premium bills, contract
 * and project fields taken from the source bill. afterConvert first calls prepareData, which loads
 * organisation init data and source-bill rows into the instance maps that later steps read. A
 * first pass over the bills sets header init values, then detail amounts, then premium carry-over.
 * A second pass totals the detail local amounts into the header and spreads that total over the
 * plan rows. Book dates are set for the whole batch last. The order matters: header totals read
 * detail values from the first pass, and plan rows read the header total.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;

/**
 * description:下推后获取本位币金额
 */
public class FinApLocAmtConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(FinApLocAmtConvertPlugin.class);
    /**
     * Built by prepareData and keyed by organisation id; afterConvert and setHeadValue read it, so
     * prepareData must run before either.
     */
    private Map<Long, DynamicObject> orgInitMap;
    /**
     * Used only to look up a unit conversion rate when a detail row has no rate yet.
     */
    private final QueryUtil queryUtil = new QueryUtil();
    /**
     * Maps a source bill id to the first detail row loaded for that bill. It is filled only when
     * some target bill is flagged premium, and setProjectAndContactForPremium reads it.
     */
    private final Map<Long, DynamicObject> srcFinApContainsPremiumMap = new HashMap<>(1);


    @Override
    public void initVariable(InitVariableEventArgs e) {
        // 冲销转换规则不允许下推自动保存
        boolean autoSave = this.getRule().isAutoSave();
        String ruleId = this.getRule().getId();
        // When auto-save is on and the rule has this fixed id, the conversion fails with a
        // business exception before any target data is built.
        if (autoSave && "520819751337865216".equals(ruleId)) {
            throw new KDBizException(ResManager.loadKDString(
                    "财务应付单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:https://community.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
                    "FinApBillSaveOp_4", "fi-ap-opplugin", new Object[0]));
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("FinApLocAmtConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities of the target main type are collected and processed.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        prepareData(entities);
        for (DynamicObject finApBill : entities) {
            // 初始化值
            DynamicObject org = finApBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                // A bill with no organisation is skipped; the others are still converted.
                continue;
            }
            // Checks the bill's organisation against the init data that prepareData loaded.
            InitServiceHelper.checkOrgInit(org, orgInitMap, false);
            this.setHeadValue(finApBill);
            this.setDetailEntryValue(finApBill);
            setProjectAndContactForPremium(finApBill);
        }

        // Bills skipped above for having no organisation still pass through this loop.
        // setPlanEntryValue reads the header total that setHeadAmtValue has just written, so the
        // two calls must stay in this order.
        for (DynamicObject finApBill : entities) {
            // 表头金额在所有明细行计算完成后汇总
            this.setHeadAmtValue(finApBill);
            this.setPlanEntryValue(finApBill);
        }
        // Runs once for the whole batch, after every amount and due date is set.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), false);
        logger.info("FinApLocAmtConvertPlugin.afterConvert end");
    }

    /**
     * 前置准备数据
     *
     * @param entities 单据
     */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("FinApLocAmtConvertPlugin.prepareData start");
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> srcFinApContainPremiumBillIds = new HashSet<>(1);
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            // An organisation id of 0 means the bill has no organisation, so it is not queried.
            if (orgId != 0) {
                orgIds.add(orgId);
            }
            // 本次下推赠品时. 加载源单分录
            if (entity.getBoolean("ispremium")) {
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entries) {
                    // Every detail row's source bill id is collected for a premium bill, whatever
                    // the row holds.
                    srcFinApContainPremiumBillIds.add(entry.getLong("e_sourcebillid"));
                }
            }
        }
        // One call loads init data for all distinct organisations in the batch.
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);

        // Skips the query entirely when no bill in the batch is a premium bill.
        if (srcFinApContainPremiumBillIds.size() > 0) {
            // Loads only the contract and project fields, restricted by a filter on detail rows
            // with seq 0 or 1.
            DynamicObject[] srcFinApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,detailentry.e_conbillentity," +
                            "detailentry.e_conbillnumber,detailentry.e_conbillrownum," +
                            "detailentry.e_conbillid,detailentry.e_conbillentryid," +
                            "detailentry.e_contract,detailentry.project",
                    new QFilter[]{new QFilter("id", "in", srcFinApContainPremiumBillIds),
                            new QFilter("detailentry.seq", "in",
                                    Arrays.asList(0, 1))}
            );
            for (DynamicObject finApBill : srcFinApBills) {
                // putIfAbsent keeps the first row stored for a source id, and get(0) takes the
                // first detail row the load returned.
                srcFinApContainsPremiumMap.putIfAbsent(finApBill.getLong("id"),
                        finApBill.getDynamicObjectCollection("detailentry").get(0));
            }
        }

        logger.info("FinApLocAmtConvertPlugin.prepareData end");
    }

    /**
     * 设置表头值
     *
     * @param finApBill 单据
     */
    private void setHeadValue(DynamicObject finApBill) {
        logger.info("FinApLocAmtConvertPlugin.setHeadValue start");
        DynamicObject org = finApBill.getDynamicObject("org");
        // The flag says whether the conversion rule sets the exchangerate field, and it is passed
        // on to setInitValue.
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), true, "exchangerate");

        // org is non-null here because afterConvert skips bills without an organisation.
        InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);
        logger.info("FinApLocAmtConvertPlugin.setHeadValue end");
    }

    /**
     * 设置明细行值，包括折扣本位币金额，本位币金额，税额本位币金额，含税总额本位币金额，未结算金额本位币
     *
     * @param finApBill 单据
     */
    private void setDetailEntryValue(DynamicObject finApBill) {

        logger.info("FinApLocAmtConvertPlugin.setDetailEntryValue start");
        // The base currency's amount precision is used for all local-currency rounding of this
        // bill.
        int baseprecision = finApBill.getInt("basecurrency.amtprecision");
        boolean includeTax = finApBill.getBoolean("isincludetax");
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        String quotation = finApBill.getString("quotation");

        //如果汇率为0，转换报价方式
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            // Only the local copy changes; the bill's own quotation field is left as it is.
            quotation = "0";
        }
        //分录实体集合
        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : detailEntries) {

            BigDecimal e_tax = entry.getBigDecimal("e_tax");
            BigDecimal e_amount = entry.getBigDecimal("e_amount");
            BigDecimal discountamount = entry.getBigDecimal("discountamount");
            BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");

            //计算本位币金额
            FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountamount, exchangeRate,
                    baseprecision, eAdjustamount, quotation);

            // The calculator derives every local amount of the row from the inputs above; the
            // results are then copied onto the row.
            calculator.calculate();
            BigDecimal e_amountbase = calculator.getAmountLocal();
            BigDecimal e_taxlocamt = calculator.getTaxLocal();
            BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
            BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
            BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();
            entry.set("discountlocalamt", discountamountLocal);
            entry.set("e_amountbase", e_amountbase);
            entry.set("e_taxlocalamt", e_taxlocamt);
            entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
            // The unsettled local amount starts at the full tax-inclusive local total.
            entry.set("unsettleamtbase", e_pricetaxtotalbase);
            entry.set("e_adjustlocalamt", e_adjustlocalamt);

            BigDecimal quantity = entry.getBigDecimal("quantity");
            if (quantity == null) {
                // A null quantity is treated as zero so the base-quantity conversion below still
                // gets a number.
                quantity = BigDecimal.ZERO;
            }
            BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject measureUnit = entry.getDynamicObject("measureunit");
            DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

            // For a row with material, a missing base unit is filled from the material and written
            // back. A missing measure unit defaults to the base unit. A null or zero rate is then
            // looked up for that material and unit pair.
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    // This default applies only to a null measure unit; an empty but non-null one
                    // stays as is.
                    measureUnit = baseUnit;
                }
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }

            } else {
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    // A row without material and without a rate gets a rate of 1.
                    covertRate = BigDecimal.ONE;
                }
            }

            // These three fields are written only when still empty, so any value the conversion
            // rule already mapped is kept.
            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unitconvertrate"))) {
                entry.set("e_unitconvertrate", covertRate);
            }

            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
                entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }

            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty"))) {
                // Uses the row's unverified quantity, which, unlike quantity, is not defaulted to
                // zero above.
                entry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"), covertRate, baseUnit));
            }
        }
        logger.info("FinApLocAmtConvertPlugin.setDetailEntryValue end");
    }


    /**
     * 设置表头金额值，包括合计含税金额本位币，合计金额本位币，合计税额本位币，合计调整金额本位币，合计未结算金额本位币
     *
     * @param finApBill 财务应付单对象
     */
    private void setHeadAmtValue(DynamicObject finApBill) {
        logger.info("FinApLocAmtConvertPlugin.setHeadAmtValue start");
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        List<DynamicObject> detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        // Sums four local amounts over every detail row. For example, rows with tax-inclusive
        // local totals of 100.00 and 50.25 give a header total of 150.25.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finApBill.set("pricetaxtotalbase", priceTaxTotalBase);

        finApBill.set("amountbase", amountBase);

        finApBill.set("taxlocamt", taxLocAmt);
        // The header unsettled local amount starts equal to the header tax-inclusive local total.
        finApBill.set("unsettleamountbase", priceTaxTotalBase);

        finApBill.set("adjustlocalamt", adjustamtlocal);
        logger.info("FinApLocAmtConvertPlugin.setHeadAmtValue end");
    }

    /**
     * 设置计划付款的计划金额本位币，未结算金额，未结算本位币，未锁定金额
     *
     * @param finApBill 单据
     */
    private void setPlanEntryValue(DynamicObject finApBill) {
        logger.info("FinApLocAmtConvertPlugin.setPlanEntryValue start");
        //计划分录行
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        if (planEntries.size() < 1) {
            // A bill without plan rows returns here, so its header due date is not recomputed.
            return;
        }
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        int baseprecision = finApBill.getInt("basecurrency.amtprecision");
        String quotation = finApBill.getString("quotation");
        //如果汇率为0，转换报价方式
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            // With a zero rate, quotation "1" would divide by zero below; switching to "0"
            // multiplies, so every plan local amount becomes zero.
            quotation = "0";
        }
        BigDecimal pricetaxtotalbase = finApBill.getBigDecimal("pricetaxtotalbase");
        int count = 0;
        BigDecimal planSumAmtLoc = BigDecimal.ZERO;
        for (DynamicObject plan : planEntries) {
            count++;
            BigDecimal planAmt = plan.getBigDecimal("planpricetax");
            BigDecimal planAmtLoc;
            // For quotation "0" the plan amount is multiplied by the rate; otherwise it is divided
            // by it. With a plan amount of 100 and precision 2, a rate of 6.5 gives 650.00 under
            // "0" and 15.38 under the other quotation.
            if (quotation.equals("0")) {
                planAmtLoc = planAmt.multiply(exchangeRate).setScale(baseprecision,
                        RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
            }
            if (count == planEntries.size()) {
                // The last plan row takes the remainder, so the plan local amounts add up exactly
                // to the header total. For example, three plans of 33.33 at rate 3 with quotation
                // "0" give 99.99 each. If the header total is 299.99, the last row gets 299.99 −
                // 199.98 = 100.01.
                planAmtLoc = pricetaxtotalbase.subtract(planSumAmtLoc);
            }
            planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);
            plan.set("planpricetax", planAmt);
            plan.set("planpricetaxloc", planAmtLoc);
            // The unlocked and unsettled amounts both start at the full plan amount, and the
            // unsettled local amount starts at the plan local amount.
            plan.set("unplanlockamt", planAmt);
            plan.set("unplansettleamt", planAmt);
            plan.set("unplansettlelocamt", planAmtLoc);
        }
        //单据头到期日取计划行的最大值
        setHeadDueDate(finApBill);
        logger.info("FinApLocAmtConvertPlugin.setPlanEntryValue end");
    }

    /**
     * 单据头到期日取计划行的最大值
     *
     * @param finApBill 应付单
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        // Starts from the header's own due date, so the result is never earlier than it. A later
        // non-null plan date replaces it: a header date of day 10 with plan dates of days 5 and 20
        // gives day 20.
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                // With no header date, the first plan row's date is taken even when it is null.
                // Later rows then compare against it.
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }


    /**
     * 赠品的项目、合同、合同单据类型、合同单据编号、合同单据id，从源单带出来
     *
     * @param finAPBill 目标单
     */
    private void setProjectAndContactForPremium(DynamicObject finAPBill) {
        // 如果单据不是赠品不处理
        if (!finAPBill.getBoolean("ispremium")) {
            // Only bills flagged premium take values from the source bill; this matches the bills
            // whose source ids prepareData collected.
            return;
        }
        DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entries) {
            long sourcebillid = entry.getLong("e_sourcebillid");
            // 无源单不处理
            if (sourcebillid == 0) {
                continue;
            }
            DynamicObject srcFinApRow = srcFinApContainsPremiumMap.get(sourcebillid);
            // Rows whose source bill produced no loaded row keep their own values.
            if (srcFinApRow == null) {
                continue;
            }
            //分录的项目，为空才从源单带出来
            if (ObjectUtils.isEmpty(entry.get("project"))) {
                entry.set("project", srcFinApRow.get("project"));
            }
            //分录的合同，为空才从源单带出来
            if (ObjectUtils.isEmpty(entry.get("e_contract"))) {
                entry.set("e_contract", srcFinApRow.get("e_contract"));
            }
            //分录的合同单据类型，为空才从源单带出来
            if (ObjectUtils.isEmpty(entry.get("e_conbillentity"))) {
                entry.set("e_conbillentity", srcFinApRow.get("e_conbillentity"));
            }
            //分录的合同单据编号，为空才从源单带出来
            if (ObjectUtils.isEmpty(entry.get("e_conbillnumber"))) {
                entry.set("e_conbillnumber", srcFinApRow.get("e_conbillnumber"));
            }

            // The contract bill id follows the same fill-only-when-empty rule, here tested with
            // EmptyUtils.
            if (EmptyUtils.isEmpty(entry.get("e_conbillid"))) {
                entry.set("e_conbillid", srcFinApRow.get("e_conbillid"));
            }
        }
    }

}
