/*
 * Finds a bracketed coordinate list such as [55.75, 37.61] in a name, turning its first two
 * numbers into latitude and longitude or stripping it from the name.
 */
package android.util;

import com.pelrafen.an.model.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationParser {

    private static String rxpDecimal = "-?\\d+(\\.\\d+)?";
    private static String rxpCoords = "\\[\\s*" + rxpDecimal + ",\\s*" + rxpDecimal + "(,\\s*" + rxpDecimal + ")*\\s*\\]";
    private static Pattern patternCoords = Pattern.compile(rxpCoords);
    private static Pattern patternDecimal = Pattern.compile(rxpDecimal);

    public Location parse(String name) {
        Location location = new Location();
        Matcher matcher1 = patternCoords.matcher(name);
        if (matcher1.find()) {
            String substring = name.substring(matcher1.start(), matcher1.end());
            Matcher matcher2 = patternDecimal.matcher(substring);
            if (matcher2.find()) {
                double lat = Double.parseDouble(matcher2.group());
                // Out-of-range values become 0 rather than being rejected, so [95, 10] gives
                // latitude 0 and longitude 10; numbers after the second are ignored.
                location.latitude = lat < -90 || lat > 90 ? 0 : lat;
            }
            if (matcher2.find()) {
                double lon = Double.parseDouble(matcher2.group());
                location.longitude = lon < -180 || lon > 180 ? 0 : lon;
            }
        }

        return location;
    }

    public String cleanName(String name) {
        Matcher matcher = patternCoords.matcher(name);
        if (matcher.find()) {
            // String.replace removes every literal occurrence of the matched text but keeps nearby
            // spaces, so "Office [1, 2]" becomes "Office ".
            name = name.replace(matcher.group(), "");
        }
        return name;
    }

}
