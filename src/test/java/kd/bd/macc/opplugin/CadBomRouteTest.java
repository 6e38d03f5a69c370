/*
 * Runs the BOM and route plug-ins end to end through Cases.run. Each case seeds tables, lists its
 * bills under data or bills, and runs one operation as user 1. Runner.Result holds the messages,
 * each prefixed "row N:" with the bill's position or its import startIndex, and the rows that
 * passed; Cases.stored reads what was saved. ORGS is shared by the org checks, so changing its
 * duties or relation changes several expectations.
 */
package kd.bd.macc.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Runner;

public class CadBomRouteTest {

    /**
     * The plug-in run by the cad_bom save and submit cases; the import and delete cases name their
     * own plug-ins.
     */
    private static final String BOM_OP = "kd.bd.macc.opplugin.CadBomOpPlugin";

    /** Org 100 has the manufacturing duty, org 300 belongs to company 100, org 200 delegates to org 400. */
    private static final String ORGS = "tables:{bos_org:[{id:100,duties:[{duty:'01'},{duty:'04'}]},{id:200},{id:300,company:{id:100}},"
            + "{id:400,duties:[{duty:'04'}]}],bos_org_relation:[{fromviewtype:'10',toviewtype:'04',fromorg:200,toorg:400}]},";

    @Test
    public void routeImportDropsAndLogsBillsWithoutACreatingOrg() {
        // The second bill has no createorg; its message carries its startIndex 3, and the bill is
        // not stored.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.CostRouteBatchImportOp", "cad_route", "import",
                "bills:[{startIndex:1,endIndex:2,data:{number:'R1',createorg:{id:100,number:'O1'}}},{startIndex:3,endIndex:3,data:{number:'R2'}}]");
        assertEquals(Collections.singletonList("row 3: 导入失败。创建组织或者生产组织未填写,请检查。"), result.messages);
        assertEquals(1, Cases.stored("cad_route").size());
        assertEquals("R1", Cases.stored("cad_route").get(0).getString("number"));
    }

    @Test
    public void bomImportDropsInvalidBillsAndFillsTheControlStrategyOfTheRest() {
        // B1 is the only valid bill: B2 lacks createorg, B3 lists M1 as both main product and
        // co-product, and B4 gives component C1 the unit g while C1's base unit is kg.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.CostBomBatchImportOp", "cad_costbom", "import",
                "tables:{bd_material:[{id:31,number:'C1',status:'C',enable:'1',baseunit:{id:1,number:'kg'}}],"
                + "bos_ctrlstrategy:[{entity:'cad_costbom',createorg:100,ctrlstrategy:'5'}]},bills:["
                + "{startIndex:1,endIndex:2,data:{number:'B1',createorg:{id:100,number:'O1'},material:{number:'M1'},"
                + "copentry:[{copentrymaterial:{number:'M2'}}],entry:[{entrymaterial:{number:'C1'},entryunit:{number:'kg'}}]}},"
                + "{startIndex:3,endIndex:3,data:{number:'B2',material:{number:'M1'}}},"
                + "{startIndex:4,endIndex:4,data:{number:'B3',createorg:{id:100},material:{number:'M1'},copentry:[{copentrymaterial:{number:'M1'}}]}},"
                + "{startIndex:5,endIndex:5,data:{number:'B4',createorg:{id:100},material:{number:'M1'},"
                + "entry:[{entrymaterial:{number:'C1'},entryunit:{number:'g'}}]}}]");
        assertEquals(Arrays.asList("row 3: 导入失败。创建组织未填写,请检查。", "row 4: 导入失败。主产品、联产品、副产品编号存在重复。",
                "row 5: 组件“编号：C1”计量单位和组件编号对应物料基本单位不匹配。"), result.messages);
        List<DynamicObject> boms = Cases.stored("cad_costbom");
        assertEquals(1, boms.size());
        assertEquals("B1", boms.get(0).getString("number"));
        // B1's control strategy comes from the bos_ctrlstrategy row for cad_costbom and create org
        // 100.
        assertEquals("5", boms.get(0).getString("ctrlstrategy"));
    }

    @Test
    public void bomImportDropsABillWhoseCheckFailsAndLogsTheCauseAsTheSettingSays() {
        // B2 has no material, and checking it throws a NullPointerException instead of adding a
        // normal message.
        String bills = "bills:[{startIndex:1,endIndex:1,data:{number:'B1',createorg:{id:100},material:{number:'M1'}}},"
                + "{startIndex:2,endIndex:3,data:{number:'B2',createorg:{id:100}}}]";
        Runner.Result hidden = Cases.run("kd.bd.macc.opplugin.CostBomBatchImportOp", "cad_costbom", "import", bills);
        // Without showStackTrace the cause is replaced by a fixed message, and B1 still passes on
        // its own.
        assertEquals(Collections.singletonList("row 2: 数据包校验出现异常，请查看日志分析。"), hidden.messages);
        assertEquals(1, hidden.rows.length);
        Runner.Result shown = Cases.run("kd.bd.macc.opplugin.CostBomBatchImportOp", "cad_costbom", "import", "showStackTrace:true," + bills);
        assertEquals(1, shown.messages.size());
        // With showStackTrace the message is the exception itself, still under the bill's
        // startIndex.
        assertTrue(shown.messages.get(0).startsWith("row 2: java.lang.NullPointerException"));
    }

    @Test
    public void bomDeleteIsRefusedWhileABomSettingUsesIt() {
        // Bom 50 is referenced by a cad_bomsetting row, so its delete is refused; 51 is deleted,
        // which leaves only 50 stored.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.CadBomDelOpPlugin", "cad_bom", "delete",
                "tables:{cad_bomsetting:[{id:1,bom:{id:50}}],cad_bom:[{id:50},{id:51}]},data:[{id:50},{id:51}]");
        assertEquals(Collections.singletonList("row 1: 删除失败，BOM设置中已使用此BOM，建议反审核此BOM后修改。"), result.messages);
        assertEquals(1, Cases.stored("cad_bom").size());
        assertEquals(50L, Cases.stored("cad_bom").get(0).getPkValue());
    }

    @Test
    public void bomSubmitRunsItsThreeValidatorsThenStampsAndKeysTheRest() {
        // B2 fails all three header validators at once, with yield rate 0, no material and no
        // create org; its messages follow the order yield rate, product number, create org.
        Runner.Result result = Cases.run(BOM_OP, "cad_bom", "submit", ORGS + "data:["
                + "{id:1,number:'B1',status:'C',createorg:{id:100},manuorg:{id:100},material:{id:1,number:'M1',masterid:1},type:{id:1},"
                + "copentry:[{copentrymaterial:{id:3,masterid:3}}],entry:[{entrymaterial:{id:2,number:'C2',masterid:2,baseunit:{id:9}},"
                + "entryconfiguredcode:{id:77}},{entrymaterial:{id:2,number:'C2',masterid:2,baseunit:{id:9}}}]},"
                + "{id:2,number:'B2',yieldrate:0}]");
        assertEquals(Arrays.asList("row 2: BOM“B2”的成品率必须大于0且不超过100。", "row 2: 请填写“产品编号”。", "row 2: 请按要求填写创建组织"),
                result.messages);
        // B1 passes, so it is stamped with the audit date, the sync time and auditor 1, the user
        // that Cases.run sets.
        DynamicObject bom = result.rows[0];
        assertNotNull(bom.get("auditdate"));
        assertNotNull(bom.get("synctime"));
        assertEquals(1L, bom.get("auditor_id"));
        // Keys join aux property, configured code and material, with 0 for an unset value: B1 has
        // neither of the first two, so material 1 gives "0_0_1".
        assertEquals("0_0_1", bom.getString("keycol"));
        assertEquals("0_0_3", bom.getDynamicObjectCollection("copentry").get(0).getString("copentrykeycol"));
        DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
        // The first component row carries configured code 77 and gets "0_77_2"; the second has
        // none and gets "0_0_2", though both rows use the same material.
        assertEquals("0_77_2", entry.get(0).getString("entrykeycol"));
        assertEquals("0_0_2", entry.get(1).getString("entrykeycol"));
    }

    @Test
    public void creatingOrgMustBeTheManufacturingOrgsCompanyOrHoldOrDelegateItsDuty() {
        // In ORGS, org 100 has duties of its own, org 300 belongs to company 100, and a relation
        // runs from org 200 to org 400, which has a duty.
        Runner.Result result = Cases.run(BOM_OP, "cad_bom", "save", ORGS + "data:[{id:1,createorg:{id:100},manuorg:{id:300}},"
                + "{id:2,createorg:{id:100},manuorg:{id:100}},{id:3,createorg:{id:200},manuorg:{id:200}},"
                + "{id:4,createorg:{id:200},manuorg:{id:400}},{id:5,createorg:{id:100},manuorg:{id:400}},{id:6,manuorg:{id:100}}]");
        String wrong = "创建组织与生产组织之间的生产职能和委托关系不正确，请检查。";
        // Rows 1, 2 and 4 pass through company, own duty and relation respectively. Row 3 (org
        // 200, no duties) and row 5 (100 to 400, neither company nor relation) fail, and row 6 has
        // no create org.
        assertEquals(Arrays.asList("row 3: " + wrong, "row 5: " + wrong, "row 6: 请按要求填写创建组织"), result.messages);
    }

    /**
     * Shared header with product M1 of base unit 9, create org 100 and a BOM type, enough for
     * bills to get past the header checks.
     */
    private static final String MATERIALS = "material:{id:1,number:'M1',baseunit:{id:9}},createorg:{id:100},type:{id:1}";

    @Test
    public void bomSubmitChecksTheHeaderInOrderAndStopsAtTheFirstFailure() {
        // Each bill breaks one header rule further down the list: no material, no type, a
        // versioned material without a version, a version of material 2 for material 1, an
        // aux-property material with no aux property, and co-products ticked with no co-product
        // rows.
        Runner.Result result = Cases.run(BOM_OP, "cad_bom", "submit", ORGS + "data:[{number:'B1',createorg:{id:100}},"
                + "{number:'B2',material:{id:1},createorg:{id:100}},"
                + "{number:'B3',material:{id:1,isenablematerialversion:true},type:{id:1},createorg:{id:100}},"
                + "{number:'B4',material:{id:1,number:'M1'},type:{id:1,isversion:true},version:{name:'V1',material:{id:2}},createorg:{id:100}},"
                + "{number:'B5',material:{id:1,number:'M1',isuseauxpty:true,auxptyentry:[{isaffectprice:true}]},type:{id:1},createorg:{id:100}},"
                + "{number:'B6'," + MATERIALS + ",iscoproduct:true}]");
        // Each bill gets one message, so the checks stop at the first failure; none of these bills
        // reports its missing component rows.
        assertEquals(Arrays.asList("row 1: 请填写“产品编号”。", "row 2: 请填写“BOM类型”。", "row 3: 请填写“版本号”。",
                "row 4: 产品编号“M1”不存在版本号“V1”。", "row 5: 产品编号“M1”启用了辅助属性，影响价格的辅助属性必录。",
                "row 6: 已勾选联副产品，产联关系分录不能为空。"), result.messages);
    }

    @Test
    public void bomSubmitChecksEachCoProductAndComponentRowAndFillsTheirDefaults() {
        // Turns on aux properties with one that affects price, so a row using this material needs
        // an aux property.
        String aux = "isuseauxpty:true,auxptyentry:[{isaffectprice:true}]";
        // B1's co-product rows each break one rule in turn: dates reversed, no type, no material,
        // the product repeated, unit 8 that is not base unit 9, a version of material 6, and a
        // missing aux property.
        Runner.Result result = Cases.run(BOM_OP, "cad_bom", "submit", ORGS + "data:[{number:'B1'," + MATERIALS + ",iscoproduct:true,copentry:["
                + "{copentryvaliddate:'2024-02-01',copentryinvaliddate:'2024-01-01'},{},{copentrytype:'1'},"
                + "{copentrytype:'1',copentrymaterial:{id:1,number:'M1'}},"
                + "{copentrytype:'1',copentrymaterial:{id:5,number:'M5',baseunit:{id:9}},copentryunit:{id:8,name:'克'}},"
                + "{copentrytype:'1',copentrymaterial:{id:5,number:'M5',baseunit:{id:9}},copentryversion:{name:'V1',material:{id:6}}},"
                + "{copentrytype:'1',copentrymaterial:{id:5,number:'M5',baseunit:{id:9}," + aux + "}}]},"
                + "{number:'B2'," + MATERIALS + ",entry:[{entryvaliddate:'2024-02-01',entryinvaliddate:'2024-01-01'},{},"
                + "{entrymaterial:{id:1,number:'M1'}},{entrymaterial:{id:5,number:'M5'},entryversion:{name:'V1',material:{id:6}}},"
                + "{entrymaterial:{id:5,number:'M5'},entryqtytype:'B',entryqtydenominator:2,entryscraprate:0},"
                + "{entrymaterial:{id:5,number:'M5',masterid:{id:6,baseunit:{id:9}," + aux + "}},entryqtynumerator:1.00,entryqtydenominator:3}]},"
                + "{number:'B3'," + MATERIALS + ",entry:[{entrymaterial:{id:5,number:'M5',baseunit:{id:9}},entryqtynumerator:1,entryqtydenominator:3},"
                + "{entrymaterial:{id:5,number:'M5',baseunit:{id:9}},entryqtynumerator:2,entryqtydenominator:0},"
                + "{entrymaterial:{id:5,number:'M5',baseunit:{id:9}},entryqtytype:'B',entryqtydenominator:1}]}]");
        String cop = "row 1: 产联关系分录第";
        String comp = "row 2: 组件分录第";
        // B1's missing component rows are reported after its seven co-product messages, so failing
        // co-product rows do not end its checks; dates in these messages read as yyyy-MM-dd
        // HH-mm-ss.
        assertEquals(Arrays.asList(cop + "1行，失效日期“2024-01-01 00-00-00”小于生效日期“2024-02-01 00-00-00”。", cop + "2行，请填写“产品类型”。",
                cop + "3行，请填写“物料编号”。", cop + "4行，物料编号“M1”与“产品编号”重复。", cop + "5行，物料编号“M5”不存在计量单位“克”。",
                cop + "6行，物料编号“M5”不存在版本号“V1”。", cop + "7行，物料编号“M5”启用了辅助属性，请填写“辅助属性”。",
                "row 1: 组件分录不能为空。", comp + "1行，失效日期“2024-01-01 00-00-00”小于生效日期“2024-02-01 00-00-00”。",
                comp + "2行，请填写“组件编号”。", comp + "3行，组件编号“M1”与“产品编号”重复。", comp + "4行，组件编号“M5”不存在版本号“V1”。",
                comp + "5行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。", comp + "6行，组件编号“M5”启用了辅助属性，请填写“辅助属性”。"),
                result.messages);
        // All of B3's rows pass; the first had no unit and is filled with the material's base unit
        // 9.
        DynamicObject filled = result.rows[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(9L, filled.getLong("entryunit.id"));
        // The quantity is numerator over denominator at ten decimal places: 1/3 gives
        // 0.3333333334, with the last digit rounded up.
        assertEquals(new BigDecimal("0.3333333334"), filled.getBigDecimal("entryqty"));
        // A denominator of 0 is not refused and leaves the quantity equal to the numerator 2;
        // compareTo ignores the scale.
        assertEquals(0, new BigDecimal(2).compareTo(result.rows[0].getDynamicObjectCollection("entry").get(1).getBigDecimal("entryqty")));
    }

    @Test
    public void routeSubmitRunsItsThreeValidatorsThenStampsTheSyncTimeOnce() throws Exception {
        // A valid route body: orgs 100 and 100, one sequence "1" holding one operation "10".
        String route = "createorg:{id:100},manuorg:{id:100},entryentity:[{processseq:'1'}],processentry:[{parent:'1',operationno:'10'}]";
        // Route 3 fails four checks: operation 10 twice under sequence 1, sequence 2 with no
        // operations, a missing price-affecting aux property, and org 200 with neither a duty nor
        // a relation toward org 100.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.CadRouterSubmitOp", "cad_route", "submit", ORGS + "data:["
                + "{id:1,material:{id:1}," + route + "},{id:2,material:{id:1},synctime:'2024-01-01'," + route + "},"
                + "{id:3,createorg:{id:200},manuorg:{id:100},material:{id:1,number:'M1',isuseauxpty:true,auxptyentry:[{isaffectprice:true}]},"
                + "entryentity:[{processseq:'1'},{processseq:'2'}],processentry:[{parent:'1',operationno:'10'},{parent:'1',operationno:'10'}]}]");
        assertEquals(Arrays.asList("row 3: 工序序列“1”下工序号“10”重复。", "row 3: 工序序列分录序列“2”，至少需要录入一条工序。",
                "row 3: 物料编号“M1”启用了辅助属性，影响价格的辅助属性必录。", "row 3: 创建组织与生产组织之间的生产职能和委托关系不正确，请检查。"),
                result.messages);
        assertNotNull(Cases.stored("cad_route").get(0).get("synctime"));
        // Route 1 had no sync time and gets one, while route 2 keeps the value it was given.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), Cases.stored("cad_route").get(1).get("synctime"));
    }
}
