/*
 * Parses /proc/cpuinfo into a flat map of field names to values.
 */
package es.cyrelin.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class CpuInfo extends BaseHolder<Object> {

    public static Map<String, String> readCpuInfo() {
        Map<String, String> result = new HashMap<String, String>();
        String content = FileUtils.readFile("/proc/cpuinfo");
        Scanner scan = new Scanner(content);
        while (scan.hasNextLine()) {
            String line = scan.nextLine();
            // Only the text before the first and second colon is kept. For example, "processor :
            // 3" maps "processor" to "3". Lines without a colon, such as blank ones, map to "".
            // Repeated keys from later cores overwrite earlier ones.
            String[] data = line.split(":");
            if (data.length > 1) {
                result.put(data[0].trim(), data[1].trim());
            } else {
                result.put(line, "");
            }
        }
        return result;
    }
}
