/*
 * Checks cost BOM bills before a batch import saves them, then completes the saved records.
 * beforeSave walks the bill list with an iterator and removes each failing bill, logging a failure
 * at its start index and counting its rows. A bill fails when createorg is empty, when its
 * material and copentry material numbers repeat, when a component's entryunit number differs from
 * its material's base unit, or when checking it throws. Component materials are read from
 * bd_material and cached in matMap across bills. save lets the base import save, takes the new ids
 * from its result and fills any empty ctrlstrategy on those cost BOMs.
 */
package kd.bd.macc.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 成本BOM批量导入
 * 价格管理，成本核算BOM，批量导入
 *
 * 校验：
 * 主产品、联产品、副产品，编号不能重复；
 * 组件-信息-计量单位，应该和物料原来的一致
 */
public class CostBomBatchImportOp extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(CostBomBatchImportOp.class);

    /**
     * 物料map，key:物料编号
     */
    private Map<String, Object> matMap = new HashMap<>(16);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        String msg = "";
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills stay in the list without any check.
            if (bill.isEmpty()) {
                continue;
            }
            try {
                JSONObject data = bill.getData();
                //创建组织为必填项
                if (ObjectUtils.isEmpty(data.get("createorg"))) {
                    // 导入失败。创建组织未填写,请检查。
                    msg = ResManager.loadKDString("导入失败。创建组织未填写,请检查。", "CostBomBatchImportOp_0", "bd-macc-opplugin");
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    // Calling billdatas.remove here would make the next it.next() throw
                    // ConcurrentModificationException.
                    it.remove();
                    logger.log(bill.getStartIndex(), msg).fail();
                    // The row count is the bill's row span: a bill from row 5 to row 7 counts 7 -
                    // 5 + 1 = 3 rows.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                //主产品、联产品、副产品，编号不能重复；
                Set<String> numberSet = new HashSet<>(16);
                // A bill with no material map fails at the get below, and the catch block removes
                // it with the generic message.
                Map materialMap = (Map) data.get("material");
                String materialNumber = (String) materialMap.get("number");
                numberSet.add(materialNumber);
                // The main product counts as the first number, so numberCount starts at 1 before
                // any copentry row is read.
                int numberCount = 1;

                // 先拿到所有的输入参数，副产品
                Object copentryObj = data.get("copentry");
                // A bill without copentry rows has only its main product to count, and still goes
                // through the unit check below.
                List<Map> copentry = ObjectUtils.isEmpty(copentryObj) ? new ArrayList<>() : (List<Map>) copentryObj;
                for (Map map : copentry) {
                    if (ObjectUtils.isEmpty(map.get("copentrymaterial"))) {
                        continue;
                    }

                    Map copentrymaterial = (Map) map.get("copentrymaterial");
                    if (copentrymaterial == null || copentrymaterial.isEmpty()) {
                        continue;
                    }
                    String copMatNumber = (String) copentrymaterial.get("number");
                    numberSet.add(copMatNumber);
                    numberCount++;
                }
                // The set keeps one entry per distinct number, and rows without a material are not
                // counted. Example: main product A with rows B and A gives a set of 2 against an
                // expected 3, and the bill is rejected.
                if (numberSet.size() != numberCount) {
                    msg = ResManager.loadKDString("导入失败。主产品、联产品、副产品编号存在重复。", "CostBomBatchImportOp_1", "bd-macc-opplugin");
                    it.remove();
                    logger.log(bill.getStartIndex(), msg).fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }

                //计量单位，应该和物料原来的一致
                List entryJsonArray = (List) data.get("entry");
                // A bill without an entry list keeps its place, having passed the checks above,
                // and gets no unit check.
                if (entryJsonArray == null) {
                    continue;
                }
                // 拿到所有物料的组件编号
                List<String> entryMatNums = new ArrayList<>(10);
                for (int i = 0; i < entryJsonArray.size(); i++) {
                    Map entryJson = (Map) entryJsonArray.get(i);
                    // 物料构成信息
                    Map entryMatJson = (Map) entryJson.get("entrymaterial");
                    if (entryMatJson != null && entryMatJson.get("number") != null) {
                        String entryMatNum = (String) entryMatJson.get("number");
                        // Numbers already cached, whether from this bill or an earlier one, are
                        // not queried again.
                        if (!matMap.containsKey(entryMatNum)) {
                            entryMatNums.add(entryMatNum);
                        }
                    }
                }

                // The query runs only when some component number is not yet cached, so a later
                // bill that reuses the same components causes no lookup.
                if (!CadEmptyUtils.isEmpty(entryMatNums)) {
                    // 查询物料组件，和物料的基本单位
                    String matField = "id,number,createorg,baseunit.number unitNum";
                    QFilter numQfilter = new QFilter("number", "in", entryMatNums);
                    // Only materials with status C and enable 1 are returned. A component that
                    // matches none is absent from matMap, passes the unit check below without an
                    // error, and is queried again for each later bill that uses it.
                    QFilter status = new QFilter("status", "=", "C");
                    QFilter enable = new QFilter("enable", "=", "1");
                    // 查询物料基础信息
                    DynamicObjectCollection matObjCol = QueryServiceHelper.query(
                            "bd_material", matField, new QFilter[]{numQfilter, status, enable});
                    for (int i = 0; i < matObjCol.size(); i++) {
                        DynamicObject matObj = matObjCol.get(i);
                        String matNum = matObj.getString("number");
                        // Rows are cached by number as returned. The second loop reads their base
                        // unit through the unitNum alias in matField.
                        matMap.put(matNum, matObj);
                    }
                }

                // This second pass compares units only. A component is skipped if it has no
                // material number, no cached material or no entryunit, or if either unit number is
                // empty.
                for (int i = 0; i < entryJsonArray.size(); i++) {
                    Map entryJson = (Map) entryJsonArray.get(i);
                    // 物料构成信息
                    Map entryMatJson = (Map) entryJson.get("entrymaterial");
                    if (entryMatJson == null || entryMatJson.get("number") == null) {
                        continue;
                    }
                    String entryMatNum = (String) entryMatJson.get("number");
                    DynamicObject entryMatObj = (DynamicObject) matMap.get(entryMatNum);
                    if (entryMatObj == null) {
                        continue;
                    }
                    String entryMatUnitNum = entryMatObj.getString("unitNum");

                    // 组件计量单位
                    JSONObject entryunitJson = (JSONObject) entryJson.get("entryunit");
                    if (entryunitJson == null) {
                        continue;
                    }
                    String entryUnitNum = entryunitJson.getString("number");
                    if (StringUtils.isEmpty(entryMatUnitNum) || StringUtils.isEmpty(entryUnitNum)) {
                        continue;
                    }
                    // Example: a component M1 whose material has base unit U1 but whose entryunit
                    // number is U2 removes the bill, with M1 in the message.
                    if (!entryMatUnitNum.equals(entryUnitNum)) {
                        msg = String.format(ResManager.loadKDString("组件“编号：%s”计量单位和组件编号对应物料基本单位不匹配。", "CostBomBatchImportOp_2", "bd-macc-opplugin"), entryMatNum);
                        it.remove();
                        logger.log(bill.getStartIndex(), msg).fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        // 单据已移除，不再校验其余组件
                        break;
                    }

                }

            } catch (Throwable throwable) {
                // Any exception while checking a bill removes that bill and counts its rows. The
                // message is logged at the bill's start index, and the stack trace is included
                // only when the system parameter enables it.
                log.error(throwable);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    // 数据包校验出现异常，请查看日志分析。
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "CostBomBatchImportOp_3", "bd-macc-opplugin"));
                }
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    @Override
    public ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base save runs first, and its result is returned unchanged once the cost BOM records
        // are completed.
        ApiResult save = super.save(billdatas, logger);
        List<Long> pkIds = getIds(save);
        // With no ids, nothing is loaded or saved again.
        if (!CollectionUtils.isEmpty(pkIds)) {
            saveCostBoms(pkIds);
        }
        return save;
    }

    /**
     * 成本核算BOM数据补充
     *
     * @param pkIds
     */
    private void saveCostBoms(List<Long> pkIds) {
        DynamicObject[] costBoms = BusinessDataServiceHelper.load(
                "cad_costbom", "createorg,ctrlstrategy", new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject costBom : costBoms) {
            // createorg is read for every bill, so each loaded cost BOM needs one. beforeSave
            // rejects imported bills whose createorg is empty.
            String createOrgId = costBom.getDynamicObject("createorg").getString("id");
            // 控制策略
            if (kd.bos.util.StringUtils.isEmpty(costBom.getString("ctrlstrategy"))) {
                String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                costBom.set("ctrlstrategy", bdCtrlStrgy);
            }
        }
        // All loaded bills are saved in one call, including any whose strategy was already set.
        SaveServiceHelper.save(costBoms);
    }

    /**
     * 获取成本BOM主键ID
     *
     * @param save
     * @return
     */
    private List<Long> getIds(ApiResult save) {
        Object data = save.getData();
        List<Long> pkIds = new ArrayList<>();
        // A null or empty result gives an empty list, which save treats as nothing to complete.
        if (data == null) {
            return pkIds;
        }
        List dataList = (List) data;
        if (dataList.isEmpty()) {
            return pkIds;
        }
        for (int i = 0; i < dataList.size(); i++) {
            // Each item is cast to a map, and items that are null or carry no id are skipped.
            Map map = (Map) dataList.get(i);
            if (map != null && map.get("id") != null) {
                Object id = map.get("id");
                // The id is parsed from its string form, so a Long and a numeric string give the
                // same value. Text that is not a whole number throws NumberFormatException.
                pkIds.add(Long.parseLong(id.toString()));
            }
        }
        return pkIds;
    }

}
