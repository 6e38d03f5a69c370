/*
 * Tests run the project cost plug-ins through Cases.run, each with a case string of stored tables
 * followed by the data rows to operate on, and compare the "row N: text" messages in the order
 * they come back. Some tests also check the rows that pass or the rows left stored afterwards. The
 * carry-over rule tests share the stored WBS tables and rules in WBS, and several of them append
 * the entry TO_P2 as a row that should pass.
 */
package kd.bd.macc.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.Runner;

public class ProjectCostTest {

    /**
     * A class-name prefix: each carry-over test appends SaveOpPlugin, SubmitOpPlugin or
     * AuditOpPlugin to name the plug-in it runs.
     */
    private static final String RULES = "kd.bd.macc.opplugin.projectcost.CarryOverCostRule";

    /** Project 1 has the WBS tree 100 > 101, 102; project 2 has 11 and 12; project 3 has none. */
    private static final String WBS = "tables:{bd_wbs:[{id:100,number:'W100',project:{id:1,number:'P1'}},"
            + "{id:101,number:'W101',project:{id:1},parent:{id:100}},{id:102,number:'W102',project:{id:1},parent:{id:100}},"
            + "{id:11,number:'W11',project:{id:2,number:'P2'}},{id:12,number:'W12',project:{id:2,number:'P2'}}],"
            + "bd_carryovercostrule:[{id:90,billstatus:'C',costaccount:{id:7},wbs:{id:102,number:'W102'},"
            + "entryentity:[{carrytype:'ACCOUNTVIEW'},{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:101,number:'W101'}}]},"
            + "{id:91,billstatus:'A',costaccount:{id:7},wbs:{id:12},entryentity:[{carrytype:'WBS',targetwbs:{id:11}}]},"
            + "{id:92,billstatus:'C',costaccount:{id:8},wbs:{id:11},entryentity:[{carrytype:'WBS',targetwbs:{id:12}}]}]},";

    /**
     * A complete WBS entry into project 2's W12 with a rate of 100, used as the passing row. WBS
     * ends with a comma so that "data:[" can follow it directly.
     */
    private static final String TO_P2 = "{carrytype:'WBS',targetproject:{id:2,number:'P2'},targetwbs:{id:12,number:'W12'},carryrate:100}";

    @Test
    public void saveChecksWbsOwnershipCarryTypeFieldsUniqueRowsPositiveValuesAndNonEmptyRows() {
        // Row 1 sends from W11, which belongs to P2, under P1, and targets W12 under P1. Row 2
        // repeats one account line. Row 3 has no lines. Row 4 has a blank carry type, and row 5
        // has an asset line with no asset code.
        Runner.Result result = Cases.run(RULES + "SaveOpPlugin", "bd_carryovercostrule", "save", WBS + "data:["
                + "{project:{id:1,number:'P1'},wbs:{id:11},carrymode:'RATE',entryentity:[{carrytype:'WBS',targetproject:{id:2},"
                + "targetwbs:{id:12},carryrate:0},{carrytype:'WBS',targetproject:{id:1,number:'P1'},targetwbs:{id:12},carryrate:1}]},"
                + "{carrymode:'WEIGHT',entryentity:[{carrytype:'ACCOUNTVIEW',accountview:{id:5},carryvalue:1},"
                + "{carrytype:'ACCOUNTVIEW',accountview:{id:5},carryvalue:1}]},{entryentity:[]},"
                + "{entryentity:[{carrytype:''},{carrytype:'ASSETCATEGORY'}]},{entryentity:[{carrytype:'ASSETCATEGORY'}]},"
                + "{project:{id:1},entryentity:[" + TO_P2 + "]}]");
        // Messages are grouped by check, not by row. Row 4 reports only its first line, so its
        // second asset line adds no message.
        assertEquals(Arrays.asList("row 1: 发送方基本信息WBS“W11”不属于项目“P1”。", "row 1: 费用结转规则第2行WBS“W12”不属于项目“P1”。",
                "row 4: 费用结转规则第1行结转类型不能为空。", "row 5: 费用结转规则第1行结转类型为固定资产时，结转资产编码不能为空。",
                "row 2: 费用结转规则第2行与其他行重复。", "row 1: 第1行结转比例必须大于0。", "row 3: 操作失败，项目费用结转规则不允许为空。"),
                result.messages);
        // The stored rules from WBS have no project and read as 0. Refused row 1 is not stored, so
        // the single project-1 rule is row 6.
        assertEquals(1, Cases.stored("bd_carryovercostrule").stream().filter(rule -> rule.getLong("project.id") == 1L).count());
    }

    @Test
    public void submitChecksRateSumSenderWbsLevelLoopPositiveValuesRowsAndCarryTypes() {
        // Row 1 sums to 30 and its second rate is unset. Row 3 carries from W100 down to its child
        // W101. Row 4 carries W101 to W102 under cost account 7, while stored rule 90 (status C,
        // account 7) carries W102 back to W101.
        Runner.Result result = Cases.run(RULES + "SubmitOpPlugin", "bd_carryovercostrule", "submit", WBS + "data:["
                + "{carrymode:'RATE',entryentity:[{carrytype:'ACCOUNTVIEW',accountview:{id:5},carryrate:30},"
                + "{carrytype:'ACCOUNTVIEW',accountview:{id:6}}]},"
                + "{project:{id:1},wbs:{id:100,number:'W100'},entryentity:[{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:100}}]},"
                + "{project:{id:1},wbs:{id:100,number:'W100'},entryentity:[{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:101}}]},"
                + "{costaccount:{id:7},project:{id:1},wbs:{id:101,number:'W101'},entryentity:[{carrytype:'WBS',targetproject:{id:1},"
                + "targetwbs:{id:102,number:'W102'}}]},"
                + "{carrymode:'WEIGHT',entryentity:[{carrytype:'ACCOUNTVIEW',accountview:{id:5},carryvalue:0}]},"
                + "{entryentity:[]},{entryentity:[{}]},{project:{id:1},carrymode:'RATE',entryentity:[" + TO_P2 + "]}]");
        // Row 1's rate sum is reported before its per-line rate check. Row 7's empty entry line
        // counts as a blank carry type.
        assertEquals(Arrays.asList("row 1: 操作失败，结转比例（%）合计不等于100。", "row 2: 费用结转规则第1行项目与WBS不能与发送方项目与WBS相同。",
                "row 3: 费用结转规则第1行：发送方WBS“W100”的层级必须高于结转WBS“W101”的层级。", "row 4: 项目/WBS存在循环引用：W101 -> W102 -> W101。",
                "row 1: 第2行结转比例必须大于0。", "row 5: 第1行结转权重必须大于0。", "row 6: 操作失败，项目费用结转规则不允许为空。", "row 7: 费用结转规则第1行结转类型不能为空。"),
                result.messages);
        // Row 8 is the only row with no message, which matches the single entry in rows.
        assertEquals(1, result.rows.length);
    }

    @Test
    public void auditChecksRateSumAndCarryTypeFields() {
        // Row 4 targets project 3, which has no WBS nodes in the tables. A missing target WBS is
        // not reported there, so row 4 gives no message.
        Runner.Result result = Cases.run(RULES + "AuditOpPlugin", "bd_carryovercostrule", "audit", WBS
                + "data:[{carrymode:'RATE',entryentity:[{carrytype:'ACCOUNTVIEW',carryrate:50}]},"
                + "{entryentity:[{carrytype:'WBS'}]},{entryentity:[{carrytype:'WBS',targetproject:{id:2}}]},"
                + "{entryentity:[{carrytype:'WBS',targetproject:{id:3}}]},{entryentity:[{carrytype:'ACCOUNTVIEW'}]}]");
        // Row 1 gets both the rate-sum message and the missing-account message.
        assertEquals(Arrays.asList("row 1: 操作失败，结转比例（%）合计不等于100。", "row 1: 费用结转规则第1行结转类型为科目时，结转科目不能为空。",
                "row 2: 费用结转规则第1行结转类型为WBS时，结转项目不能为空。", "row 3: 费用结转规则第1行结转类型为WBS时，结转WBS不能为空。",
                "row 5: 费用结转规则第1行结转类型为科目时，结转科目不能为空。"), result.messages);
    }

    /**
     * Row 1 with W11 to W12 would close a loop with stored rule 91 (billstatus A, account 7) or
     * rule 92 (account 8), yet it reports nothing. Rows 2 and 3 form a project-level loop with
     * each other inside the same batch.
     */
    @Test
    public void loopsCountStoredRulesOfTheSameCostAccountThatAreNotDraftsAndProjectNodes() {
        Runner.Result result = Cases.run(RULES + "AuditOpPlugin", "bd_carryovercostrule", "audit", WBS + "data:["
                + "{costaccount:{id:7},wbs:{id:11,number:'W11'},entryentity:[" + TO_P2 + "]},"
                + "{costaccount:{id:7},project:{id:3,number:'P3'},entryentity:[{carrytype:'WBS',targetproject:{id:4,number:'P4'}}]},"
                + "{costaccount:{id:7},project:{id:4,number:'P4'},entryentity:[{carrytype:'WBS',targetproject:{id:3,number:'P3'}}]}]");
        // A loop path starts from the reporting row's sender and ends back at it.
        assertEquals(Arrays.asList("row 2: 项目/WBS存在循环引用：P3 -> P4 -> P3。", "row 3: 项目/WBS存在循环引用：P4 -> P3 -> P4。"),
                result.messages);
    }

    /**
     * Row 1 targets its parent W100, its sibling W102 and another project. Row 2 crosses projects,
     * so no levels are compared. Row 1's W101 to W102 does not loop with rule 90 because row 1 has
     * no cost account.
     */
    @Test
    public void wbsLevelsAreComparedWithinTheSenderProjectOnly() {
        Runner.Result result = Cases.run(RULES + "AuditOpPlugin", "bd_carryovercostrule", "audit", WBS + "data:["
                + "{project:{id:1},wbs:{id:101},entryentity:[{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:100}},"
                + "{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:102}}," + TO_P2 + "]},"
                + "{project:{id:2},wbs:{id:11},entryentity:[{carrytype:'WBS',targetproject:{id:1},targetwbs:{id:101}}]}]");
        assertEquals(Collections.emptyList(), result.messages);
    }

    @Test
    public void calcRuleDeleteIsRefusedForAProjectKindThatAProjectRefersTo() {
        // Project 1 refers to group 5 and pmpd_project 2 to type 6, so calc rules 1 and 2 are in
        // use and calc rule 3 is not.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.projectcost.ProjectCalcRuleDeleteOpPlugin", "pmpd_calcrule", "delete",
                "tables:{bd_project:[{id:1,group:{id:5}}],pmpd_project:[{id:2,pjtype:{id:6}}],pmpd_calcrule:[{id:1},{id:2},{id:3}]},"
                + "data:[{id:1,projectkind:{id:5,name:'甲类'}},{id:2,projectkind:{id:6,name:'乙类'}},{id:3,projectkind:{id:7,name:'丙类'}}]");
        assertEquals(Arrays.asList("row 1: 操作失败，项目分类“甲类”已被项目引用，不允许删除。", "row 2: 操作失败，项目分类“乙类”已被项目引用，不允许删除。"),
                result.messages);
        // Only rule 3 is deleted, leaving 2 of the 3 stored calc rules.
        assertEquals(2, Cases.stored("pmpd_calcrule").size());
    }

    @Test
    public void calcRuleSaveRefusesBothACostAndAFeeCarryOverMode() {
        // A mode of 'NOT' counts as no mode, so only row 1, with both modes set, is refused.
        Runner.Result result = Cases.run("kd.bd.macc.opplugin.projectcost.ProjectCalcRuleSaveOpPlugin", "pmpd_calcrule", "save",
                "data:[{costcarryovermode:'A',feecarryovermode:'B'},{costcarryovermode:'NOT',feecarryovermode:'B'},{feecarryovermode:'NOT'}]");
        assertEquals(Collections.singletonList("row 1: 操作失败，单据中成本结转方式和费用结转方式最多存在一种结转方式。"), result.messages);
    }
}
