/*
 * Holds a page of frame timestamps as strings, plus a more marker, and converts the timestamps to
 * AxxonNextDateTime values.
 */
package com.pelrafen.an.model.axxonnext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Frames {
    public String more;
    public List<String> frames;

    /**
     * Stops at the first entry that does not parse and returns only the entries parsed before it.
     */
    public List<AxxonNextDateTime> framesAsTime() {
        List<AxxonNextDateTime> datetimeList = new ArrayList<>(frames.size());
        try {
            for (String item : frames) {
                datetimeList.add(new AxxonNextDateTime(item));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datetimeList;
    }
}
