/* Stand-in for the platform: the request's current user is the case file's "user". */
package kd.bos.context;

import standin.Store;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(Store.userId);
    }

    public long getCurrUserId() {
        return Store.userId;
    }
}
