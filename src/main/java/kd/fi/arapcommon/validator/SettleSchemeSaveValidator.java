/*
 * Checks a settlement scheme before it is saved. The rule entry must have rows, and the
 * applicable-organization entry must hold at least one organization with none repeated. Each rule
 * whose relation is not RECSELF or PAYSELF must use date-source and match fields that fit the
 * settlement model of its organizations. Each organization's model is read through ArApHelper,
 * with the AR or AP parameter chosen by the flag given at construction. Every check adds its
 * errors to the same entity, and no check stops the others.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @description:验证结算方案分录
 */
public class SettleSchemeSaveValidator extends AbstractValidator {
    /**
     * Decides whether the AR or the AP settlement parameter is read each time an organization's
     * settlement model is looked up.
     */
    private final boolean isAr;

    public SettleSchemeSaveValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // The three checks run in order for each entity, and all of them run even after an earlier
        // one has added an error, so one entity can collect several messages.
        for (ExtendedDataEntity data : datas) {
            //验证规则分录
            validateRuleEntry(data);
            //验证组织
            validateOrgEntry(data);
            //验证方案是否合理
            validateScheme(data);
        }
    }

    /*
    验证规则分录
     */
    private void validateRuleEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        if (ruleEntry == null || ruleEntry.size() == 0) {
            this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录无有效数据。", "SettleSchemeSaveValidator_0", "fi-arapcommon"));
        }
    }

    /*
    验证组织分录
     */
    private void validateOrgEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        // Stays true when the entry is missing, is empty or holds only rows without an
        // organization; all three cases produce the same error.
        boolean isOrgAllEmpty = true;
        if (orgEntry != null && orgEntry.size() > 0) {
            for (DynamicObject entry : orgEntry) {
                DynamicObject org = entry.getDynamicObject("org");
                if (!ObjectUtils.isEmpty(org)) {
                    isOrgAllEmpty = false;
                }
            }
        }
        if (isOrgAllEmpty) {
            this.addErrorMessage(data, ResManager.loadKDString("适用组织分录无有效数据。", "SettleSchemeSaveValidator_1", "fi-arapcommon"));
            // Returning here keeps the duplicate scan below from iterating a null or empty
            // collection.
            return;
        }
        List<Object> orgPkList = new ArrayList<>(orgEntry.size());
        for (DynamicObject entry : orgEntry) {
            DynamicObject org = entry.getDynamicObject("org");
            // Rows without an organization are skipped, so blank rows never count as duplicates of
            // each other.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            if (orgPkList.contains(org.getPkValue())) {
                this.addErrorMessage(data, ResManager.loadKDString("适用组织分录有重复的组织,请检查。", "SettleSchemeSaveValidator_2", "fi-arapcommon"));
                // Only one duplicate message is added per entity, at the first repeated primary
                // key; for organizations with keys 1, 2, 1 the third row adds the message and ends
                // the scan.
                break;
            } else {
                orgPkList.add(org.getPkValue());
            }
        }
    }

    /*
    验证方案是否合理
     */
    private void validateScheme(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        // Without organization rows there is no settlement model to compare against, so the rules
        // are not inspected at all.
        if (orgEntry == null || orgEntry.size() == 0) {
            return;
        }
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        for (DynamicObject rule : ruleEntry) {
            String settleRelation = rule.getString("settlerelation");
            //排除 RECSELF、PAYSELF 关系
            if (isValidateScheme(settleRelation)) {
                List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
                String mainName = entities.get(0);
                // A non-empty asstbill on the rule replaces the second entity that the relation
                // enum lists for the assistant side.
                String asstName = StringUtils.isNotEmpty(rule.getString("asstbill")) ? rule.getString("asstbill") : entities.get(1);
                String mainDateSrc = rule.getString("maindatesrc");
                String asstDateSrc = rule.getString("asstdatesrc");
                //验证分录
                validateSettleEntry(mainName, mainDateSrc, data);
                // The main and assistant sides are checked separately, so each side can add its
                // own date-source error for the same rule.
                validateSettleEntry(asstName, asstDateSrc, data);
                //验证字段
                validateMatchFieldInfo(data, rule, mainName, asstName);
            }
        }
    }

    /*
    验证匹配字段与结算模型是否相符
     */
    private void validateMatchFieldInfo(ExtendedDataEntity data, DynamicObject rule, String mainName, String asstName) {
        String matchFieldInfo = rule.getString("matchfieldinfo");
        Set<String> mainFields = new HashSet<>(64);
        Set<String> asstFields = new HashSet<>(64);
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            // matchfieldinfo holds a JSON list of maps, and each map contributes its mainfield and
            // asstfield values; repeated keys collapse in the sets.
            List<Map<String, Object>> fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            for (Map<String, Object> entry : fieldEntrys) {
                String mainField = (String) entry.get("mainfield");
                mainFields.add(mainField);
                String asstField = (String) entry.get("asstfield");
                asstFields.add(asstField);
            }
        }
        // Both sides need at least one field, so a rule without match fields passes this check.
        if (mainFields.size() > 0 && asstFields.size() > 0) {
            // Only the first filled organization decides the model. Under model 1 a key containing
            // planentity fails, under model 2 the entry or detailentry rules below apply, and with
            // 0 or any other value no field fails.
            int settleEntry = getSettleEntry(data);
            //主方为财务应收/应付单时，匹配字段须与适用组织的结算模型相符
            if ("ar_finarbill".equals(mainName) || "ap_finapbill".equals(mainName)) {
                boolean isError = false;
                for (String mainField : mainFields) {
                    // This uses substring matching on the field key. Under model 2 for the AR
                    // bill, any key containing "entry" matches, so every detail-entry field fails
                    // there; "planentity..." keys do not contain "entry".
                    if (settleEntry == 1) {
                        if (("ar_finarbill".equals(mainName) && mainField.contains("planentity")) || ("ap_finapbill".equals(mainName) && mainField.contains("planentity"))) {
                            isError = true;
                            break;
                        }
                    } else if (settleEntry == 2) {
                        if (("ar_finarbill".equals(mainName) && mainField.contains("entry")) || ("ap_finapbill".equals(mainName) && mainField.contains("detailentry"))) {
                            isError = true;
                            break;
                        }
                    }
                }
                // At most one message is added per side, because the loop stops at the first
                // mismatching field.
                if (isError) {
                    this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录主方匹配字段存在与适用组织.结算模型不符的字段，请检查。",
                            "SettleSchemeSaveValidator_5", "fi-arapcommon"));
                }
            }
            //辅方为财务应收/应付单时，匹配字段须与适用组织的结算模型相符
            if (("ar_finarbill".equals(asstName) || "ap_finapbill".equals(asstName))) {
                boolean isError = false;
                for (String asstField : asstFields) {
                    if (settleEntry == 1) {
                        if (("ar_finarbill".equals(asstName) && asstField.contains("planentity")) || ("ap_finapbill".equals(asstName) && asstField.contains("planentity"))) {
                            isError = true;
                            break;
                        }
                    } else if (settleEntry == 2) {
                        if (("ar_finarbill".equals(asstName) && asstField.contains("entry")) || "ap_finapbill".equals(asstName) && asstField.contains("detailentry")) {
                            isError = true;
                            break;
                        }
                    }
                }
                if (isError) {
                    this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录辅方匹配字段存在与适用组织.结算模型不符的字段，请检查。",
                            "SettleSchemeSaveValidator_6", "fi-arapcommon"));
                }
            }
        }
    }

    /*
    验证日期来源字段与结算模型是否相符
     */
    private void validateSettleEntry(String number, String dateSrc, ExtendedDataEntity data) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // A qualified source such as entry.bizdate is cut to bizdate, the part after the first
        // dot, so that it can be looked up as a property name.
        if (dateSrc.contains(".")) {
            dateSrc = dateSrc.split("\\.")[1];
        }
        DynamicProperty property = mainType.getProperty(dateSrc);
        //如果字段于单据头中则通过.  如果不在肯定就在分录中
        if (property == null) {
            // A field that is not on the header is checked only when the organizations do not span
            // exactly two models. Otherwise the mixed-model message is added without inspecting
            // the field.
            if (isSettleEntrySame(data)) {
                int settleEntry = getSettleEntry(data);
                //分录字段须与结算模型相符
                boolean isError = false;
                // Model 1 rejects a field found in planentity. Model 2 rejects one found in entry
                // for the AR bill or in detailentry for the AP bill. Other bills and other model
                // values add no error here.
                if (settleEntry == 1) {
                    if (("ar_finarbill".equals(number) && mainType.getAllEntities().get("planentity").getProperty(dateSrc) != null)
                            || ("ap_finapbill".equals(number) && mainType.getAllEntities().get("planentity").getProperty(dateSrc) != null)) {
                        isError = true;
                    }
                }
                if (settleEntry == 2) {
                    if (("ar_finarbill".equals(number) && mainType.getAllEntities().get("entry").getProperty(dateSrc) != null)
                            || ("ap_finapbill".equals(number) && mainType.getAllEntities().get("detailentry").getProperty(dateSrc) != null)) {
                        isError = true;
                    }
                }
                if (isError) {
                    this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录存在与适用组织.结算模型不符的字段,请检查。", "SettleSchemeSaveValidator_3", "fi-arapcommon"));
                }
            } else {
                this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录存在分录字段，但适用组织.结算模型不同,请检查。", "SettleSchemeSaveValidator_4", "fi-arapcommon"));
            }
        }
    }

    /*
    获取首个适用组织的结算模型，无适用组织时为0
     */
    private int getSettleEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        // Rows with an empty organization are filtered out, so the first filled row decides; with
        // no filled row the result is 0, and the match-field and date-source checks then add no
        // model error.
        DynamicObject org = orgEntry.stream().map(orgE -> orgE.getDynamicObject("org")).filter(o -> !ObjectUtils.isEmpty(o)).findFirst().orElse(null);
        if (org == null) {
            return 0;
        }
        if (isAr) {
            return ArApHelper.getArSettleParam(org.getPkValue());
        } else {
            return ArApHelper.getApSettleParam(org.getPkValue());
        }
    }

    /**
     * Collects the distinct models of all filled organization rows and returns false only when
     * exactly two distinct values appear. Models 1, 1 give {1} and true; models 1, 2 give {1, 2}
     * and false; no filled rows give an empty set and true.
     */
    private boolean isSettleEntrySame(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        Set<Integer> settleEntrySet = new HashSet<>(1);
        orgEntry.forEach(orgE -> {
            // 空组织行不参与比较
            if (ObjectUtils.isEmpty(orgE.getDynamicObject("org"))) {
                return;
            }
            if (isAr) {
                settleEntrySet.add(ArApHelper.getArSettleParam(orgE.getDynamicObject("org").getPkValue()));
            } else {
                settleEntrySet.add(ArApHelper.getApSettleParam(orgE.getDynamicObject("org").getPkValue()));
            }
        });
        return settleEntrySet.size() != 2;
    }

    /**
     * Returns true for every relation except RECSELF and PAYSELF, so those two relations are never
     * checked against the settlement model.
     */
    private boolean isValidateScheme(String settleRelation) {
        return !SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
                && !SettleRelationEnum.PAYSELF.getValue().equals(settleRelation);
    }
}
