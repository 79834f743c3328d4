package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the host platform's base of permission upgrade services.
 */
public class PermUpgradeService {
    public String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
