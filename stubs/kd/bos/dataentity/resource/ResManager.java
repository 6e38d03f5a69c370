/* Stand-in for the platform: returns the text it is given, as there is one language here. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
