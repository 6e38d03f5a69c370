/* Stand-in for the platform: the result of a call, with its data. */
package kd.bos.entity.api;

public class ApiResult {
    private final Object data;

    private ApiResult(Object data) {
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(data);
    }

    public Object getData() {
        return data;
    }
}
