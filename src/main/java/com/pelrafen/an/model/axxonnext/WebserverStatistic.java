/*
 * Holds web server counters and the time they were taken, with text output and parsing of that
 * time.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.text.ParseException;

public class WebserverStatistic {
    @Expose
    public String now;
    @Expose
    public Long requests;
    @Expose
    public Long requestsPerSecond;
    @Expose
    public Long bytesOut;
    @Expose
    public Long bytesOutPerSecond;
    @Expose
    public Long streams;
    @Expose
    public Long uptime;

    @Override
    public String toString() {
        // One key=value line per counter; uptime is not included.
        return "now=" + now +"\n"+
         "requests=" + requests +"\n"+
        "requestsPerSecond=" + requestsPerSecond+"\n"+
         "bytesOut=" + bytesOut +"\n"+
         "bytesOutPerSecond=" + bytesOutPerSecond+"\n"+
         "streams=" + streams +"\n"
        ;
    }

    public AxxonNextDateTime getTime(){
        try {
            // Parses now with AxxonNextDateTime.
            return new AxxonNextDateTime(now);
        } catch (ParseException ex){
            ex.printStackTrace();
        }
        // On a parse failure the stack trace is printed and the DistantPast value is returned, so
        // callers always get a non-null time.
        return AxxonNextDateTime.DistantPast;
    }
}
