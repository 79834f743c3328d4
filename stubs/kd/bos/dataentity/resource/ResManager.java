package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: the text is its own translation.
 */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
