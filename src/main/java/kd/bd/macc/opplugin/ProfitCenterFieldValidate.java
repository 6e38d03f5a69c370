/*
 * Checks profit-center field-mapping records before an operation runs. First it rejects records
 * whose business object repeats another record in the batch or a record already stored. Then it
 * checks each record's entry rows and their sub-rows against the business object's field metadata.
 * Every failure is attached to its own record with addErrorMessage, and checking goes on, so one
 * record can collect several messages. Dotted field keys are matched by their last segment against
 * the entity's field map, judgeLevel compares key depths, and checkBdField walks a value path
 * through base-data metadata. An empty base-data type on a sub-row is filled in from metadata.
 */
package kd.bd.macc.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心取值配置校验
 */
public class ProfitCenterFieldValidate extends AbstractValidator {

    /**
     * Keys of the record, entry and sub-entry fields read below; BD_PROFITCENTER and BOS_ORG are
     * entity numbers compared with a base-data field's referenced entity.
     */
    public static final String BUSINESSBILL = "businessbill";

    public static final String BD_PROFITCENTERFIELDMAP = "bd_profitcenterfieldmap";

    public static final String PFFIELDKEY = "pffieldkey";

    public static final String SOURCEBDFIELD = "sourcebdfield";

    public static final String SOURCEBDTYPE = "sourcebdtype";

    public static final String SOURCEPFFIELD = "sourcepffield";

    public static final String BD_PROFITCENTER = "bd_profitcenter";

    public static final String BOS_ORG = "bos_org";

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // The duplicate check runs first and does not stop the field checks, so a duplicated
        // record can also receive field errors.
        validateBillNum(datas);
        validateFieldIsValid(datas);
    }

    /**
     * Reports at most one problem per record at record level, one per entry row at entry level and
     * one per sub-row, because each failed check moves on with continue; row numbers in messages
     * are 1-based (j + 1, k + 1).
     */
    private void validateFieldIsValid(ExtendedDataEntity[] datas) {
        for (int i = 0; i < datas.length; i++) {
            // 业务对象校验
            ExtendedDataEntity dataEntity = datas[i];
            DynamicObject dataDyn = dataEntity.getDataEntity();
            Object businessbill = dataDyn.get(BUSINESSBILL);
            // A null here means the business object is unset or is neither a DynamicObject nor a
            // String.
            String entityNumber = getStringPkId(businessbill);
            if (entityNumber == null) {
                String tip = ResManager.loadKDString("业务对象不能为空。", "ProfitCenterFieldValidate_0", "bd-macc-opplugin");
                this.addErrorMessage(dataEntity, tip);
                continue;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainEntityType == null) {
                String tip = ResManager.loadKDString("业务对象不存在。", "ProfitCenterFieldValidate_1", "bd-macc-opplugin");
                this.addErrorMessage(dataEntity, tip);
                continue;
            }
            // 单据利润中心标识分录校验
            DynamicObjectCollection entryentity = dataDyn.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty()) {
                String tip = ResManager.loadKDString("请维护单据利润中心标识。", "ProfitCenterFieldValidate_2", "bd-macc-opplugin");
                this.addErrorMessage(dataEntity, tip);
                continue;
            }
            for (int j = 0; j < entryentity.size(); j++) {
                // The set is new for each entry row, so repeated base-data/value field pairs are
                // only caught among the sub-rows of one entry row, not across entry rows.
                Set<String> existFields = new HashSet<>(10);
                DynamicObject entry = entryentity.get(j);
                // 利润中心标识校验
                String pffieldkey = entry.getString(PFFIELDKEY);
                if (StringUtils.isEmpty(pffieldkey)) {
                    String tip = String
                            .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行利润中心标识不能为空。", "ProfitCenterFieldValidate_15", "bd-macc-opplugin"),
                                    j + 1);
                    this.addErrorMessage(dataEntity, tip);
                    continue;
                }
                // Only the last dotted segment is looked up; for example "entry.pc" is looked up
                // as "pc" in the entity's full field map.
                Object profitFieldObj = mainEntityType.getAllFields().get(getFieldKey(pffieldkey));
                if (!(profitFieldObj instanceof BasedataProp)) {
                    String tip = String
                            .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行利润中心标识不存在，或者不是利润中心字段。", "ProfitCenterFieldValidate_21", "bd-macc-opplugin"),
                                    j + 1);
                    this.addErrorMessage(dataEntity, tip);
                    continue;
                }
                // Passing needs a base-data field whose referenced entity is bd_profitcenter; a
                // base-data field of any other type fails with the same wording under a different
                // resource key.
                if (!BD_PROFITCENTER.equals(((BasedataProp) profitFieldObj).getBaseEntityId())) {
                    String tip = String
                            .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行利润中心标识不存在，或者不是利润中心字段。", "ProfitCenterFieldValidate_20", "bd-macc-opplugin"),
                                    j + 1);
                    this.addErrorMessage(dataEntity, tip);
                    continue;
                }

                // 利润中心取值配置校验
                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                if (subentryentity == null || subentryentity.isEmpty()) {
                    String tip = String
                            .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行利润中心取值配置不能为空。", "ProfitCenterFieldValidate_22", "bd-macc-opplugin"),
                                    j + 1);
                    this.addErrorMessage(dataEntity, tip);
                    continue;
                }
                for (int k = 0; k < subentryentity.size(); k++) {
                    DynamicObject subentry = subentryentity.get(k);
                    // 基础资料标识校验
                    String sourcebdfield = subentry.getString(SOURCEBDFIELD);
                    if (StringUtils.isEmpty(sourcebdfield)) {
                        String tip = String.format(
                                ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行基础资料标识不能为空。", "ProfitCenterFieldValidate_23", "bd-macc-opplugin"), j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }
                    String sourceBdFieldKey = getFieldKey(sourcebdfield);
                    // Only the last segment must exist; the path before it is compared only by
                    // judgeLevel.
                    if (!mainEntityType.getAllFields().containsKey(sourceBdFieldKey)) {
                        String tip = String
                                .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行基础资料标识不存在。", "ProfitCenterFieldValidate_24", "bd-macc-opplugin"), j + 1,
                                        k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }
                    // Rejected when the base-data key is deeper than the profit-center key or, at
                    // equal depth, sits under a different path; for example pffieldkey "pc" with
                    // sourcebdfield "entry.material" fails.
                    if (judgeLevel(pffieldkey, sourcebdfield)) {
                        String tip = String.format(
                                ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行利润中心标识不能小于基础资料标识的层级。",
                                        "ProfitCenterFieldValidate_25", "bd-macc-opplugin"),
                                j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }

                    // 基础资料类型校验
                    String sourcebdtype = subentry.getString(SOURCEBDTYPE);
                    if (StringUtils.isEmpty(sourcebdtype)) {
                        // With no type given, the type is taken from the base-data field's
                        // referenced entity and written back into the sub-row, so the record
                        // itself changes during validation.
                        IDataEntityProperty bdDataEntityProperty = mainEntityType.getAllFields().get(sourceBdFieldKey);
                        if (bdDataEntityProperty instanceof BasedataProp) {
                            sourcebdtype = ((BasedataProp) bdDataEntityProperty).getBaseEntityId();
                            subentry.set(SOURCEBDTYPE, sourcebdtype);
                        }
                    }
                    // Still empty only when the field is not a BasedataProp, since no type could
                    // be derived.
                    if (StringUtils.isEmpty(sourcebdtype)) {
                        String tip = String.format(
                                ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行基础资料类型不能为空。", "ProfitCenterFieldValidate_26", "bd-macc-opplugin"), j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }

                    // 取值字段校验
                    String sourcepffield = subentry.getString(SOURCEPFFIELD);
                    // The duplicate key is the two strings joined, checked before the value field
                    // is checked for emptiness.
                    String key = sourcebdfield + sourcepffield;
                    if (!existFields.add(key)) {
                        String tip = String.format(ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行基础资料标识和取值字段标识重复。"
                                , "ProfitCenterFieldValidate_27", "bd-macc-opplugin"), j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }
                    // Organization-typed rows skip every value-field check below.
                    if (BOS_ORG.equals(sourcebdtype)) {
                        continue;
                    }
                    MainEntityType bdEntityType = EntityMetadataCache.getDataEntityType(sourcebdtype);
                    if (bdEntityType == null) {
                        String tip = String.format(
                                ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行基础资料类型不存在。", "ProfitCenterFieldValidate_28", "bd-macc-opplugin"), j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }
                    if (StringUtils.isEmpty(sourcepffield)) {
                        String tip = String
                                .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行取值字段标识不能为空。",
                                        "ProfitCenterFieldValidate_29", "bd-macc-opplugin"), j + 1, k + 1);
                        this.addErrorMessage(dataEntity, tip);
                        continue;
                    }
                    // Reached only when the type's metadata exists and a value field is given.
                    checkBdField(sourcepffield, bdEntityType, dataEntity, j, k);
                }
            }
        }
    }

    /**
     * 校验取值字段
     */
    private void checkBdField(String sourcepffield, MainEntityType bdEntityType, ExtendedDataEntity dataEntity, int j,
                              int k) {
        // Walks the dotted path one segment at a time through the base-data entity's flat field
        // map, stopping at the first segment that is missing or whose parent is not the property
        // matched just before it.
        String[] fieldKeys = sourcepffield.split("\\.");
        int i = 0;
        IDataEntityProperty parProty = null;
        for (; i < fieldKeys.length; i++) {
            IDataEntityProperty property = bdEntityType.getAllFields().get(fieldKeys[i]);
            // Each later segment must be owned by the property named by the previous segment, so
            // "a.b" only matches when b's parent is named a.
            if (property == null || (parProty != null && !property.getParent().getName().equals(parProty.getName()))) {
                break;
            }
            parProty = property;
        }
        // If the first segment fails, parProty stays null and the "does not exist" message is
        // used; the last matched property must be base data to continue.
        if (!(parProty instanceof BasedataProp)) {
            String tip = String
                    .format(ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行取值字段标识不存在。", "ProfitCenterFieldValidate_30", "bd-macc-opplugin"),
                            j + 1, k + 1);
            this.addErrorMessage(dataEntity, tip);
            return;
        }
        boolean ispass = false;
        // All segments matched: the last one must itself be a profit-center or organization field
        // in this entity.
        if (i == fieldKeys.length) {
            ispass = checkBdFieldIsProfitcenter(bdEntityType, fieldKeys[fieldKeys.length - 1], dataEntity, j, k);
        } else if (i == fieldKeys.length - 1) {
            String subentity = ((BasedataProp) parProty).getBaseEntityId();
            MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(subentity);
            if (subEntityType == null) {
                // A referenced entity without metadata is accepted without checking the final
                // segment.
                ispass = true;
            } else {
                ispass = checkBdFieldIsProfitcenter(subEntityType, fieldKeys[fieldKeys.length - 1], dataEntity, j, k);
            }
        }
        // Two or more unmatched segments leave ispass false and end here.
        if (!ispass) {
            String tip = String.format(
                    ResManager.loadKDString("“单据利润中心标识”第%1$d行，“利润中心取值配置”第%2$d行取值字段标识须为利润中心或业务单元字段。",
                            "ProfitCenterFieldValidate_31", "bd-macc-opplugin"),
                    j + 1, k + 1);
            this.addErrorMessage(dataEntity, tip);
        }
    }

    private boolean checkBdFieldIsProfitcenter(MainEntityType bdEntityType, String pfName,
                                               ExtendedDataEntity dataEntity, int j, int k) {
        // True only for a base-data field whose referenced entity is bd_profitcenter or bos_org; a
        // missing or non-base-data field gives false.
        Object bdFieldKeyPro = bdEntityType.getAllFields().get(pfName);
        return !(bdFieldKeyPro == null || !(bdFieldKeyPro instanceof BasedataProp)) &&
                (BD_PROFITCENTER.equals(((BasedataProp) bdFieldKeyPro).getBaseEntityId()) ||
                        BOS_ORG.equals(((BasedataProp) bdFieldKeyPro).getBaseEntityId()));
    }

    /**
     * 判断基础资料标识的层级是否不符合利润中心标识（返回true表示不符合）
     */
    private boolean judgeLevel(String profitFieldKey, String valFieldKey) {
        // Example: "entry.pc" against "entry.material" is the same depth with the same prefix
        // "entry", so false; against "sub.material" it is true; any shallower base-data key gives
        // false.
        String[] profitFieldKeys = profitFieldKey.split("\\.");
        String[] valFieldKeys = valFieldKey.split("\\.");
        if (valFieldKeys.length > profitFieldKeys.length) {
            return true;
        }

        if (valFieldKeys.length == profitFieldKeys.length) {
            // The last segment is left out, so only the enclosing path must match.
            for (int i = 0; i < profitFieldKeys.length - 1; i++) {
                if (!profitFieldKeys[i].equals(valFieldKeys[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取最末端的字段key
     */
    private String getFieldKey(String fieldKey) {
        // A key with no dot is returned whole; "a.b.c" gives "c".
        String[] fieldKeys = fieldKey.split("\\.");
        return fieldKeys[fieldKeys.length - 1];
    }

    /**
     * Two passes: duplicates within the batch, then clashes with stored records of the same
     * business object.
     */
    private void validateBillNum(ExtendedDataEntity[] datas) {
        Map<String, DynamicObject> billNumMap = new HashMap<>(10);
        for (ExtendedDataEntity dataEntity : datas) {
            Object businessbill = dataEntity.getDataEntity().get(BUSINESSBILL);
            String number = getStringPkId(businessbill);
            if (number == null) {
                continue;
            }
            // The first record in the batch for an object is kept. Each later one is flagged with
            // the kept record's number and name.
            if (billNumMap.containsKey(number)) {
                DynamicObject firstBill = billNumMap.get(number);
                String tip = String
                        .format(ResManager.loadKDString("当前业务对象与取值配置单“%1$s/%2$s”重复。", "ProfitCenterFieldValidate_14", "bd-macc-opplugin"),
                                firstBill.getString("number"), firstBill.getString("name"));
                this.addErrorMessage(dataEntity, tip);
            } else {
                billNumMap.put(number, dataEntity.getDataEntity());
            }
        }
        // Stored records are matched by business object, and records of this batch are left out by
        // id so a record being saved does not clash with its own stored copy.
        QFilter filter = new QFilter(BUSINESSBILL, "in", billNumMap.keySet());
        filter.and("id", "not in", billNumMap.values().stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));
        // If several stored records share a business object, the last row read replaces earlier
        // ones, so the message names that one.
        Map<String, String[]> existBillNumMap = new HashMap<>();
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet resultDs =
                QueryServiceHelper.queryDataSet("prefitcenterfield", BD_PROFITCENTERFIELDMAP, "id,number,name,businessbill", filter.toArray()
                        , null)) {
            for (Row row : resultDs) {
                existBillNumMap.put(row.getString(BUSINESSBILL), new String[]{row.getString("number"), row.getString("name")});
            }
        }
        if (!existBillNumMap.isEmpty()) {
            // Every batch record whose business object matched a stored one is flagged, including
            // records already flagged as in-batch duplicates.
            for (ExtendedDataEntity dataEntity : datas) {
                Object businessbill = dataEntity.getDataEntity().get(BUSINESSBILL);
                String number = getStringPkId(businessbill);
                if (number != null && existBillNumMap.containsKey(number)) {
                    String[] numberArr = existBillNumMap.get(number);
                    String tip = String
                            .format(ResManager.loadKDString("当前业务对象与取值配置单“%1$s/%2$s”重复。", "ProfitCenterFieldValidate_14", "bd-macc-opplugin"), numberArr[0], numberArr[1]);
                    this.addErrorMessage(dataEntity, tip);
                }
            }
        }
    }

    /**
     * A DynamicObject gives its "number" field, a String is returned as is, and any other value,
     * including null, gives null.
     */
    private String getStringPkId(Object pkVal) {
        String number = null;
        if (pkVal instanceof DynamicObject) {
            number = ((DynamicObject) pkVal).getString("number");
        } else if (pkVal instanceof String) {
            number = (String) pkVal;
        }
        return number;
    }
}
