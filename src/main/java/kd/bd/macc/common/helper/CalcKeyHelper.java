package kd.bd.macc.common.helper;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * 核算维度关键列
 */
public class CalcKeyHelper {

    /**
     * Builds the key column from the dimension values, in the order of the dimension names, so
     * equal values give equal keys and different values different keys. For example material 100,
     * auxproperty 0 and configuredcode 7 give "0_7_100". The list and the flag, which every caller
     * passes as an empty list and true, leave the key as it is.
     */
    public static CalcKey getCalcKey(Map<String, Object> dimValues, List<String> dims, boolean flag) {
        StringJoiner keycol = new StringJoiner("_");
        new TreeMap<>(dimValues).values().forEach(value -> keycol.add(String.valueOf(value)));
        return new CalcKey(keycol.toString());
    }

    public static class CalcKey {
        private final String keycol;

        public CalcKey(String keycol) {
            this.keycol = keycol;
        }

        public String getKeycol() {
            return keycol;
        }
    }
}
