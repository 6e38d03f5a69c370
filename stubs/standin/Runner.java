/*
 * Stand-in for the platform's part in running a plug-in: it runs an operation plug-in or a batch
 * import plug-in on a case file (see README.md) and prints what came out.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Runner {
    /** What a run gave: the messages, each with its row, and the rows after the operation. */
    public static final class Result {
        public final List<String> messages;
        public final DynamicObject[] rows;

        Result(List<String> messages, DynamicObject[] rows) {
            this.messages = messages;
            this.rows = rows;
        }
    }

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner CASE.json");
            System.exit(2);
        }
        Result result = run(Files.readString(Path.of(args[0])));
        result.messages.forEach(System.out::println);
        System.out.println("rows: " + toJson(result.rows));
        System.out.println("tables: " + toJson(Store.tables));
    }

    /** Loads the case into the store and runs its plug-in. */
    public static Result run(String caseJson) throws ReflectiveOperationException {
        JSONObject kase = JSON.parseObject(caseJson, Feature.OrderedField);
        Store.load(kase);
        Object plugin = Class.forName(kase.getString("plugin")).getDeclaredConstructor().newInstance();
        String entity = kase.getString("entity");
        if (plugin instanceof BatchImportPlugin) {
            return runImport((BatchImportPlugin) plugin, entity, kase.getJSONArray("bills"));
        }
        return runOperation((AbstractOperationServicePlugIn) plugin, entity, kase);
    }

    /**
     * Raises the plug-in's events, runs every validator over the rows, then, for the rows without
     * an error, the transaction events around the operation's own write: delete removes the rows,
     * any other key saves them.
     */
    private static Result runOperation(AbstractOperationServicePlugIn op, String entity, JSONObject kase) {
        String key = kase.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject variables = kase.getJSONObject("option");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        op.setOption(option);
        // The properties the plug-in adds here are never read: rows come whole from the case's
        // data, while the platform loads only the prepared properties.
        op.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        op.onAddValidators(validators);

        JSONArray data = kase.getJSONArray("data");
        ExtendedDataEntity[] entities = new ExtendedDataEntity[data.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(Store.toDynamicObject(Store.type(entity), data.getJSONObject(i)), i);
        }
        List<String> messages = new ArrayList<>();
        Set<ExtendedDataEntity> refused = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entities, key, kase.getString("operationName"));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> error : validator.getErrors()) {
                messages.add("row " + (error.getKey().getDataEntityIndex() + 1) + ": " + error.getValue());
                refused.add(error.getKey());
            }
        }
        DynamicObject[] passed = Arrays.stream(entities).filter(e -> !refused.contains(e))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length > 0) {
            // No transaction wraps these events and writes, so a throwing event leaves earlier
            // writes in the store, whereas the platform rolls them back.
            op.beforeExecuteOperationTransaction(new BeforeOperationArgs(key, passed));
            op.beginOperationTransaction(new BeginOperationTransactionArgs(key, passed));
            for (DynamicObject row : passed) {
                if ("delete".equals(key)) {
                    Store.delete(entity, row.getPkValue());
                } else {
                    Store.save(row);
                }
            }
            // No afterExecuteOperationTransaction event follows, unlike the platform, which raises
            // it once the transaction has ended.
            op.endOperationTransaction(new EndOperationTransactionArgs(key, passed));
        }
        return new Result(messages, passed);
    }

    /** beforeSave, then save; the rows are the saved bills as stored. */
    private static Result runImport(BatchImportPlugin plugin, String entity, JSONArray bills) {
        plugin.setBillFormId(entity);
        List<ImportBillData> billdatas = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            billdatas.add(new ImportBillData(bill.getJSONObject("data"), bill.getIntValue("startIndex"), bill.getIntValue("endIndex")));
        }
        ImportLogger logger = new ImportLogger();
        plugin.beforeSave(billdatas, logger);
        List<Map<String, Object>> saved = (List<Map<String, Object>>) plugin.save(billdatas, logger).getData();
        Object[] ids = saved.stream().map(map -> map.get("id")).toArray();
        return new Result(logger.getLogs(), BusinessDataServiceHelper.load(ids, Store.type(entity)));
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    /** Rows, entries and references as maps and lists, dates as text. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).values());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Object[]) {
            return plain(Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Runner::plain).collect(Collectors.toList());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
