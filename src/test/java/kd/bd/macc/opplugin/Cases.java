package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Runner;
import standin.Store;

/** Runs a plug-in through the runner on a case written in the lenient JSON that fastjson reads. */
final class Cases {
    private Cases() {
    }

    /** The case's other keys go in body; user 1 runs it. */
    static Runner.Result run(String plugin, String entity, String operation, String body) {
        try {
            return Runner.run("{plugin:'" + plugin + "',entity:'" + entity + "',operation:'" + operation
                    + "',operationName:'操作',user:1," + body + "}");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<DynamicObject> stored(String entity) {
        return Store.rows(entity);
    }
}
