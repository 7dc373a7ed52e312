/*
 * Evaluates a BOTP conversion condition, stored as a JSON-serialized CRCondition, against a bill
 * of the entity type fixed at construction. isMatch checks the filter part first, turned into a
 * script expression, and only when it passes evaluates the free expression; getFormulaFieldsName
 * collects the field names both parts refer to. isFormulaMatch feeds field values into
 * FormulaEngine either once with header values, or once per row of the entry that holds the first
 * entry-level field found, combining row results under the all-rows or any-row flag. getFieldValue
 * reads multilingual text as its current-locale string.
 */
package kd.fi.arapcommon.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.QFilter;

/**
 * 转单条件判断
 * 处理条件包含：表头、表体左侧字段和表头字段
 */
public class BOTPConditionService {

    // 业务实体类型
    private MainEntityType entityType = null;
    // 当满足条件时，单据行中是否一行匹配即可，false：单据行中只要一行匹配即可；true:单据中的所有行都需要匹配
    private boolean isAllRowMatch = true;


    /**
     * Entity metadata is resolved once here, and every later findProperty lookup runs against it,
     * so condition fields must belong to this entity.
     */
    public BOTPConditionService(String entityName, boolean isAllRowMatch) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The flag only affects conditions that reference entry fields; header-only conditions are
        // evaluated once regardless.
        this.isAllRowMatch = isAllRowMatch;
    }

    /**
     * @param bill          业务单据
     * @param condition_tag 制单条件
     * @return true:符合制单条件 或 未设置制单条件
     * false:不符合制单条件
     */
    public boolean isMatch(DynamicObject bill, String condition_tag) {

        // 如果目标单据为空或制单条件为空，则不需要走制单条件判断，直接结束
        if (ObjectUtils.isEmpty(bill) || ObjectUtils.isEmpty(condition_tag)) {
            // A null bill or an empty condition counts as a match, so an absent condition never
            // blocks conversion.
            return true;
        }
        // 保存的是 数据结构文档标准  json格式的字符串，需通过SerializationUtils.fromJsonString 去反序列化
        CRCondition formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);

        // 分别获取制单条件的过滤条件和公式
        // 过滤条件 表头字段和表体左边字段组成的条件，判断是否符合制单条件
        boolean isFormMatch = true;
        // 公式 表头字段和表体字段组成的制单条件，判断成功则符合制单条件，反之不符合制单条件
        boolean isExpressionMatch = true;
        //////////////////////////////////////  制单条件过滤条件  //////////////////////////////////////
        FilterCondition condition = formula.getFilterCondition();
        // 如果制单条件存在过滤条件（包含多层嵌套），则处理过滤条件
        if (condition != null && !ObjectUtils.isEmpty(condition.getFilterRow())) {
            FilterBuilder filterBuilder = new FilterBuilder(this.entityType, condition);
            // 如 "(((org|=|[id]) and (sysflag|=|[0]) and (public|=|[0])) and (isallorg|=|[true]))",[10,false,true],[l.id,l.sysflag,l.public,l.isallorg].,[表达式【普通表达式、SQL过滤条件、脚本】,[参数值数组],[变量列表]].
            String[] script = filterBuilder.buildFilterScript();//把过滤条件转换成脚本对象数组
            // Only the first script element, the expression text, is used; its variable list
            // supplies the field set passed to isFormulaMatch.
            BOSExpression formulaExpr = new BOSExpression(script[0]);//制单条件公式
            isFormMatch = isFormulaMatch(bill, formulaExpr.getExpr(), formulaExpr.getVars());
        }

        // 过滤条件过滤不符合，直接返回false
        if (!isFormMatch) {
            // The free expression is not evaluated at all when the filter part already fails.
            return false;
        }


        String expression = formula.getExpression();
        if (!ObjectUtils.isEmpty(expression)) {


            // The same text is parsed twice: as an Excel-style formula for evaluation, and as a
            // QFilter only to collect the field names it uses.
            Expr expressionExpr = FormulaEngine.parseFormula(expression);
            Set<String> expressionFields = new HashSet<String>(8);
            QFilter expressionFilter = QFilter.of(expression);
            expressionFields.add(expressionFilter.getProperty());

            // Field names come from the top-level QFilter property plus the property of each nest
            // returned by getNests(false).
            List<QFilter.QFilterNest> nests = expressionFilter.getNests(false);
            // 处理嵌套QFilter包含的字段
            if (!ObjectUtils.isEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    expressionFields.add(nest.getFilter().getProperty());
                }
            }

            isExpressionMatch = isFormulaMatch(bill, expressionExpr, expressionFields);
        }
        // This is true when there is no expression and the filter part passed or was absent.
        return isExpressionMatch;
    }


    /**
     * 从制单条件公式中求取表头或分录的字段(表达式中所有用使用的字段FIELD名称)
     *
     * @param condition_tag 制单条件
     * @return fields:字段名称集合
     */
    public Set<String> getFormulaFieldsName(String condition_tag) {
        Set<String> selectors = new HashSet<>(64);
        if (ObjectUtils.isEmpty(condition_tag)) {
            // An empty condition yields an empty set rather than null.
            return selectors;
        }
        CRCondition formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);

        FilterCondition condition = formula.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(this.entityType, condition);
        filterBuilder.buildFilter();

        // Filter-part fields come from the variables of the first script element, the same source
        // isMatch evaluates with.
        String[] script = filterBuilder.buildFilterScript();//把过滤条件转换成脚本对象数组
        BOSExpression formulaExpr = new BOSExpression(script[0]);//制单条件公式
        selectors.addAll(formulaExpr.getVars());

        String expression = formula.getExpression();
        if (ObjectUtils.isEmpty(expression)) {
            // Without a free expression only the filter-part fields are returned.
            return selectors;
        }

        QFilter expressionFilter = QFilter.of(expression);
        selectors.add(expressionFilter.getProperty());

        List<QFilter.QFilterNest> nests = expressionFilter.getNests(false);
        // 处理嵌套QFilter包含的字段
        if (!ObjectUtils.isEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                selectors.add(nest.getFilter().getProperty());
            }
        }
        return selectors;
    }


    /**
     * 根据单据 表达式和字段集验证公式是否匹配
     *
     * @param bill       单据
     * @param expr       表达式
     * @param fieldNames 涉及字段集
     * @return true: 匹配， false: 不匹配
     */
    private boolean isFormulaMatch(DynamicObject bill, Expr expr, Set<String> fieldNames) {
        // 公式中是否包含分录字段
        String entryName = null;
        // 首先判断公式是否包含分录字段
        for (String fieldName : fieldNames) {
            // 分录属性的结构是 entryEntity.property

            String[] sp = fieldName.split("\\.");
            // 如果本单据中包含该字段
            IDataEntityProperty property = entityType.findProperty(sp[0]);

            // 如果指定的字段不在本业务实体中，不进行处理，直接进入下一次循环，理论上不存在这种情况
            if (property == null) {
                // A field whose first dot-separated segment is unknown to the entity is skipped
                // here and also gets no value in the formula map below.
                continue;
            }
            // 获取的属性所在的类型
            String parentName = property.getParent().getName();
            // 字段不是表头字段，则记录其所在的分录
            if (!parentName.equals(this.entityType.getName()) && entryName == null) {
                // 公式包含了分录字段
                entryName = parentName;
            }
        }
        // 如果 entryName 为空，则表示只有表头字段，不需要对单据进行遍历
        if (entryName == null) {
            // With header fields only, the formula is evaluated once using values read from the
            // bill itself.
            Map<String, Object> formulaValueMap = new HashMap<>(8);
            for (String fieldName : fieldNames) {
                String[] sp = fieldName.split("\\.");
                IDataEntityProperty property = entityType.findProperty(sp[0]);
                // 如果指定的字段不在本业务实体中，不进行处理，直接进入下一次循环，理论上不存在这种情况
                if (property == null) {
                    continue;
                }
                // Values are keyed by the full field name so they line up with the variable names
                // in the formula.
                formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));

            }
            // The cast requires the formula to produce a Boolean result.
            return (Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, null);
        } else {
            // 如果公式中存在分录字段，则需要对分录进行遍历，然后对每一行分录数据进行判断
            // 全部行匹配时初始为true，一行匹配即可时初始为false
            boolean isMatch = isAllRowMatch;
            // Only the entry recorded first is iterated; every non-header field value is read from
            // the current row of this entry.
            DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(entryName);

            // If the entry has no rows, nothing is evaluated and the initial value is returned:
            // true in all-rows mode, false in any-row mode.
            for (DynamicObject entryRow : entryCollection) {
                Map<String, Object> formulaValueMap = new HashMap<>(8);

                for (String fieldName : fieldNames) {

                    // 分录属性的结构是 entryEntity.property
                    String[] sp = fieldName.split("\\.");

                    IDataEntityProperty property = entityType.findProperty(sp[0]);
                    // 如果指定的字段不在本业务实体中，不进行处理，直接进入下一次循环，理论上不存在这种情况
                    if (property == null) {
                        continue;
                    }
                    // 获取的属性所在的类型
                    String parentName = property.getParent().getName();
                    // 判断字段是否是表头中字段
                    if (parentName.equals(this.entityType.getName())) {
                        formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));
                    } else {
                        // Header fields are read from the bill and the rest from the current entry
                        // row, so each row is judged together with the shared header values.
                        formulaValueMap.put(fieldName, getFieldValue(property, entryRow, fieldName));
                    }
                }
                boolean rowMatchResult = (Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, null);
                if (isAllRowMatch) {
                    // 全部行都需要匹配
                    isMatch = isMatch && rowMatchResult;
                } else {
                    if (rowMatchResult) {
                        // 单据中字段有一行匹配即可
                        isMatch = true;
                        // In any-row mode the first matching row ends the scan.
                        break;
                    }
                }

            }
            return isMatch;
        }
    }


    /**
     * 根据字段类型取对应的字段值
     *
     * @param property 字段属性
     * @param dynamicObject 取值的数据对象
     * @param fieldName 字段名
     * @return 字段值
     */
    private Object getFieldValue(IDataEntityProperty property, DynamicObject dynamicObject, String fieldName) {
        if (property instanceof MuliLangTextProp) {
            // Multilingual text is read through getLocaleString so the formula sees one
            // current-locale string instead of the whole multilingual value.
            return dynamicObject.getLocaleString(fieldName).getLocaleValue();
        }
        return dynamicObject.get(fieldName);
    }
}
