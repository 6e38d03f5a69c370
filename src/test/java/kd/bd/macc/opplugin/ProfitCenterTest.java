/*
 * Covers the profit center group, field map, batch set and mapping plug-ins. The group cases share
 * GROUPS and the field-map cases share BILL_TYPES, a metadata block naming each field's base type,
 * so the stored rows and the declared fields decide every expected message.
 */
package kd.bd.macc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Runner;

public class ProfitCenterTest {

    /**
     * Groups 1 and 3 are enabled roots of types stdpcg and custom, 2 is an enabled child of 1 with
     * status C, 4 is a disabled child of 3 with status A, 5 is a disabled root of type other, and
     * profit center 70 refers to group 3.
     */
    private static final String GROUPS = "tables:{bd_profitcentergroup:[{id:1,type:'stdpcg',enable:'1',status:'C'},"
            + "{id:2,type:'stdpcg',enable:'1',status:'C',parent:{id:1}},{id:3,type:'custom',enable:'1'},"
            + "{id:4,type:'stdpcg',enable:'0',status:'A',parent:{id:3}},{id:5,type:'other',enable:'0'}],"
            + "bd_profitcenter:[{id:70,profitcentergroup:{id:3}}]},";

    @Test
    public void groupSaveRefusesASecondEnabledRootOfTheSameType() {
        // Bill 10 is a new stdpcg root next to enabled root 1 and is refused; bill 1 is that root
        // itself, 11 has a parent, and 12's type has only disabled group 5, so three bills pass.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.ProfitCenterGroupSaveOp", "bd_profitcentergroup", "save", GROUPS
                + "data:[{id:10,type:'stdpcg'},{id:1,type:'stdpcg'},{id:11,type:'stdpcg',parent:{id:1}},{id:12,type:'other'}]");
        assertEquals(Collections.singletonList("row 1: 已存在可用的根节点标准利润中心组，不能保存。"), result.messages);
        assertEquals(3, result.rows.length);
    }

    @Test
    public void groupEnableRefusesASecondEnabledRootOfTheSameType() {
        // Group 5 is the only root of type other, so enabling it passes; 13 meets enabled custom
        // root 3 and 14 meets stdpcg root 1, and the stdpcg type gets its own message.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.ProfitCenterGroupEnableOp", "bd_profitcentergroup", "enable", GROUPS
                + "data:[{id:5,type:'other'},{id:13,type:'custom'},{id:14,type:'stdpcg'}]");
        assertEquals(Arrays.asList("row 2: 已存在可用的根节点利润中心组，不能启用。", "row 3: 已存在可用的根节点标准利润中心组，不能启用。"),
                result.messages);
    }

    @Test
    public void groupDisableRefusesEnabledChildrenAndReferencedGroups() {
        // Group 1 has enabled child 2; group 3's only child, 4, is disabled, so group 3 fails only
        // on profit center 70's reference.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.ProfitCenterGroupDisableOp", "bd_profitcentergroup", "disable", GROUPS
                + "data:[{id:1,number:'G1',name:'总部'},{id:3,number:'G3',name:'分部'}]");
        assertEquals(Arrays.asList("row 1: 利润中心组“G1/总部”存在可用的下级利润中心组，不能禁用。",
                "row 2: 利润中心组“G3/分部”已被“利润中心”引用，不能禁用。"), result.messages);
    }

    @Test
    public void groupUnauditRefusesAuditedChildrenAndReferencedGroups() {
        // Group 1 is refused for child 2 with status C; group 3, whose child 4 has status A, is
        // refused for its reference; group 5 alone passes.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.ProfitCenterGroupUnAuditOp", "bd_profitcentergroup", "unaudit", GROUPS
                + "data:[{id:1,number:'G1',name:'总部'},{id:3,number:'G3',name:'分部'},{id:5,number:'G5',name:'空'}]");
        assertEquals(Arrays.asList("row 1: 利润中心组“G1/总部”存在已审核的下级利润中心组，不能反审核。",
                "row 2: 利润中心组“G3/分部”已被“利润中心”引用，不能反审核。"), result.messages);
        assertEquals(5L, result.rows[0].getPkValue());
    }

    private static final String FIELD_MAP = "kd.bd.macc.opplugin.ProfitCenterFieldOpPlugin";

    /**
     * bd_bill has a profit center field pc, base-data fields org, customer and supplier, a plain
     * name, and material on entry entryentity; bd_customer and bos_org carry their own
     * profitcenter fields, and bd_supplier has no metadata.
     */
    private static final String BILL_TYPES = "metadata:{bd_bill:{pc:{base:'bd_profitcenter'},org:{base:'bos_org'},name:{},"
            + "customer:{base:'bd_customer'},supplier:{base:'bd_supplier'},material:{base:'bd_material',entry:'entryentity'}},"
            + "bd_customer:{profitcenter:{base:'bd_profitcenter'},salesorg:{base:'bos_org'},name:{}},"
            + "bos_org:{profitcenter:{base:'bd_profitcenter'}}},";

    @Test
    public void fieldMapSaveRefusesARepeatedBusinessObjectAndFillsTheBaseDataType() {
        // F2 repeats F1's business object within the batch, F3 repeats stored F9's, and F4 has
        // none; the repeat messages come before the missing-entry messages of F2 and F3.
        Runner.Result result = Cases.run(FIELD_MAP, "bd_profitcenterfieldmap", "save", BILL_TYPES
                + "tables:{bd_profitcenterfieldmap:[{id:9,number:'F9',name:'九',businessbill:{id:'bd_customer',number:'bd_customer'}}]},data:["
                + "{id:1,number:'F1',name:'一',businessbill:{id:'bd_bill',number:'bd_bill'},entryentity:[{pffieldkey:'pc',"
                + "subentryentity:[{sourcebdfield:'customer',sourcepffield:'profitcenter'}]}]},"
                + "{id:2,number:'F2',name:'二',businessbill:{id:'bd_bill',number:'bd_bill'}},"
                + "{id:3,number:'F3',name:'三',businessbill:{id:'bd_customer',number:'bd_customer'}},{id:4,number:'F4',name:'四'}]");
        assertEquals(Arrays.asList("row 2: 当前业务对象与取值配置单“F1/一”重复。", "row 3: 当前业务对象与取值配置单“F9/九”重复。",
                "row 2: 请维护单据利润中心标识。", "row 3: 请维护单据利润中心标识。", "row 4: 业务对象不能为空。"), result.messages);
        // Index 1 is F1, stored after the seeded F9; its sourcebdtype is filled from customer's
        // base type, bd_customer.
        DynamicObject saved = Cases.stored("bd_profitcenterfieldmap").get(1);
        assertEquals("bd_customer", saved.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("sourcebdtype"));
    }

    @Test
    public void fieldMapSaveChecksEachEntryAndSubentryRow() {
        // Subentries 4, 6 and 11 raise nothing and subentry 5 repeats 4; every other one breaks
        // one rule in the expected list.
        String[] subentries = {"sourcebdfield:''", "sourcebdfield:'nofield'", "sourcebdfield:'entryentity.material'",
            "sourcebdfield:'customer',sourcepffield:'profitcenter'", "sourcebdfield:'customer',sourcepffield:'profitcenter'",
            "sourcebdfield:'org'", "sourcebdfield:'name'", "sourcebdfield:'supplier',sourcepffield:'profitcenter'",
            "sourcebdfield:'customer'", "sourcebdfield:'customer',sourcepffield:'name'",
            "sourcebdfield:'customer',sourcepffield:'salesorg.profitcenter'", "sourcebdfield:'customer',sourcepffield:'salesorg.name'"};
        StringBuilder rows = new StringBuilder();
        for (String subentry : subentries) {
            rows.append('{').append(subentry).append("},");
        }
        // Entry rows 1 to 4 fail on a blank key, org not being a profit center field, an unknown
        // key, and pc with no subentries; only row 5 carries the subentries.
        Runner.Result result = Cases.run(FIELD_MAP, "bd_profitcenterfieldmap", "save", BILL_TYPES
                + "data:[{id:1,number:'F1',businessbill:'bd_bill',entryentity:[{pffieldkey:''},{pffieldkey:'org'},"
                + "{pffieldkey:'nofield'},{pffieldkey:'pc'},{pffieldkey:'pc',subentryentity:[" + rows + "]}]}]");
        String prefix = "row 1: “单据利润中心标识”第";
        List<String> expected = Arrays.asList(prefix + "1行利润中心标识不能为空。", prefix + "2行利润中心标识不存在，或者不是利润中心字段。",
                prefix + "3行利润中心标识不存在，或者不是利润中心字段。", prefix + "4行利润中心取值配置不能为空。",
                prefix + "5行，“利润中心取值配置”第1行基础资料标识不能为空。", prefix + "5行，“利润中心取值配置”第2行基础资料标识不存在。",
                prefix + "5行，“利润中心取值配置”第3行利润中心标识不能小于基础资料标识的层级。",
                prefix + "5行，“利润中心取值配置”第5行基础资料标识和取值字段标识重复。",
                prefix + "5行，“利润中心取值配置”第7行基础资料类型不能为空。", prefix + "5行，“利润中心取值配置”第8行基础资料类型不存在。",
                prefix + "5行，“利润中心取值配置”第9行取值字段标识不能为空。", prefix + "5行，“利润中心取值配置”第10行取值字段标识不存在。",
                prefix + "5行，“利润中心取值配置”第12行取值字段标识须为利润中心或业务单元字段。");
        assertEquals(expected, result.messages);
    }

    @Test
    public void batchSetPointsCostCentersAtTheProfitCenterInChunksOf500WithOneLogEach() {
        // Cost center 1 starts at profit center 800 and centers 2 to 501 have none, 501 centers in
        // all.
        StringBuilder centers = new StringBuilder("{id:1,profitcenter:{id:800,number:'P8'}}");
        StringBuilder ids = new StringBuilder("1");
        for (int id = 2; id <= 501; id++) {
            centers.append(",{id:").append(id).append('}');
            ids.append(',').append(id);
        }
        // The option passes the ids of all 501 centers, with the target 900 given as text.
        Cases.run("kd.bd.macc.opplugin.profitcenter.BatchSetProfitCenterOpPlugin", "bd_profitcenter", "batchset",
                "metadata:{bos_costcenter:{}},tables:{bos_costcenter:[" + centers + "]},data:[{id:900,number:'P9'}],"
                + "option:{costCenterIdList:[" + ids + "],profitCenterId:'900'}");
        assertTrue(Cases.stored("bos_costcenter").stream().allMatch(center -> center.getLong("profitcenter.id") == 900L));
        List<DynamicObject> logs = Cases.stored("bos_costcenter_modifylog");
        // The 501 centers split into chunks of 500 and 1, with one log per chunk, each created by
        // user 1.
        assertEquals(2, logs.size());
        assertEquals(900L, logs.get(0).getLong("profitcenter"));
        assertEquals(1L, logs.get(0).getLong("creator"));
        assertEquals(500, logs.get(0).getDynamicObjectCollection("entryentity").size());
        // Each log entry keeps the previous profit center: 800 for center 1 and 0 for center 501,
        // which had none.
        assertEquals(800L, logs.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("oldprofitcenter"));
        DynamicObject last = logs.get(1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(501L, last.getLong("costcenter"));
        assertEquals(0L, last.getLong("oldprofitcenter"));
    }

    @Test
    public void mappingSaveFillsABlankBillNumber() {
        // Row 1 has a blank billno and row 2 has none at all; row 3 already has B3.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.profitcenter.profitcentermapping.ProfitCenterMappingSaveOpPlugin",
                "bd_profitcentermapping", "save",
                "data:[{id:1,billno:'',profitcenter:{id:7,number:'P07'}},{id:2},{id:3,billno:'B3',profitcenter:{id:7,number:'P07'}}]");
        // The blank billno takes the profit center number, the missing one gets digits, and B3 is
        // kept.
        assertEquals("P07", result.rows[0].getString("billno"));
        assertTrue(result.rows[1].getString("billno").matches("\\d+"));
        assertEquals("B3", Cases.stored("bd_profitcentermapping").get(2).getString("billno"));
    }

    @Test
    public void mappingUnauditIsRefusedWhileACostAccountUsesTheProfitCenter() {
        // Only rows with cal true are checked: row 1's P07 is used by CA1 and CA2 and gets one
        // message per account, row 2's P09 is unused, and rows 3 and 4 pass with cal false
        // although their centers are in use.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.profitcenter.profitcentermapping.ProfitCenterMappingUnauditOpPlugin",
                "bd_profitcentermapping", "unaudit", "tables:{cal_bd_costaccount:[{id:1,number:'CA1',profitcenterentry:"
                + "[{profitcenter:{id:8}},{profitcenter:{id:7}}]},{id:2,number:'CA2',profitcenterentry:[{profitcenter:{id:7}}]}]},"
                + "data:[{id:1,cal:true,profitcenter:{id:7,number:'P07'}},{id:2,cal:true,profitcenter:{id:9,number:'P09'}},"
                + "{id:3,cal:false,profitcenter:{id:8,number:'P08'}},{id:4,cal:false,profitcenter:{id:7,number:'P07'}}]");
        assertEquals(Arrays.asList("row 1: 不能反审核，利润中心“P07”已被成本账簿“CA1”使用。",
                "row 1: 不能反审核，利润中心“P07”已被成本账簿“CA2”使用。"), result.messages);
        assertEquals(3, result.rows.length);
    }
}
