/* Stand-in for the platform: the stack-trace setting is the case file's "showStackTrace". */
package kd.bos.servicehelper.parameter;

import standin.Store;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return Store.showStackTrace;
    }
}
