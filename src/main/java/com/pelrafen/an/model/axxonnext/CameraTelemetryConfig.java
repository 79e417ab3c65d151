/*
 * Describes a camera's pan, tilt and zoom control ranges as read through Gson. degrees holds one
 * MoveType per axis, and each MoveType may carry absolute, continuous and relative modes with min
 * and max bounds. calculateSteps must run before step or name are read, because only it fills
 * them, deriving each step from a speed percentage. The has methods report which moving and zoom
 * modes the camera offers.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CameraTelemetryConfig {

    public static final String moveModeContinuous = "continuous"; // непрерывное движение
    public static final String moveModeRelative = "relative";  // перемещение на заданное количество градусов или единиц зума
    public static final String moveModeAbsolute = "absolute";  // перемещение в указанное положение

    @Expose
    public Degrees degrees;
    @Expose
    public List<String> feature = new ArrayList<>();

    public class Degrees {
        @Expose
        public Pan pan;
        @Expose
        public Tilt tilt;
        @Expose
        public Zoom zoom;
    }

    /**
     * Pan, Tilt, Zoom and the three mode classes are inner classes; the exact runtime class of a
     * mode decides the name that byMode assigns.
     */
    public final class Pan extends MoveType {
    }

    public final class Tilt extends MoveType {
    }

    public final class Zoom extends MoveType {
    }

    public final class Absolute extends MoveMode {}
    public final class Continuous extends MoveMode {}
    public final class Relative extends MoveMode {}


    /**
     * Возможны разные режимы перемещений
     */
    public static class MoveType {
        @Expose
        public Absolute absolute;
        @Expose
        public Continuous continuous;
        @Expose
        public Relative relative;
    }

    /**
     * Режим можжет содержать min, max, step
     */
    public static class MoveMode {
        @Expose
        public int min;
        @Expose
        public int max;

        public int step;

        protected String name;

        public void setName(String val) {
            this.name = val;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Dereferences degrees, pan and tilt without null checks, so all of them must be present. A
     * moving mode counts only when pan and tilt both offer it.
     */
    public boolean hasContinuousMovingMode() {
        return degrees.pan.continuous != null && degrees.tilt.continuous != null;
    }

    public boolean hasRelativeMovingMode() {
        return degrees.pan.relative != null && degrees.tilt.relative != null;
    }

    public boolean hasContinuousZoomMode() {
        return degrees.zoom.continuous != null;
    }

    public boolean hasRelativeZoomMode() {
        return degrees.zoom.relative != null;
    }

    /**
     * Updates every present mode of this config in place.
     */
    public void calculateSteps(int speed) {
        new Calculator(speed).process(this);
    }

    /**
     *  Расчет шагов
     */
    private class Calculator {

        /**
         * Held as a float so that speed / 100F keeps the fraction; a speed of 50 gives 0.5.
         */
        float speed;

        public Calculator(int speed) {
            this.speed = speed;
        }

        void process(CameraTelemetryConfig config) {
            // A missing config, degrees, axis or mode is skipped without error.
            if(config == null || config.degrees == null)
                return;

            byAxis(config.degrees.pan);
            byAxis(config.degrees.tilt);
            byAxis(config.degrees.zoom);
        }

        void byAxis(MoveType type) {
            if(type == null)
                return;

            byMode(type.absolute);
            byMode(type.continuous);
            byMode(type.relative);
        }

        /**
         * Шаг рассчитывается на основании скорости
         * и min, max
         */
        void byMode(MoveMode scope) {
            if(scope == null)
                return;

            try {
                int min = scope.min;
                int max = scope.max;

                // Uses the smaller bound magnitude, so a range of -100 to 300 counts as 100.
                int distance = Math.min(Math.abs(min), Math.abs(max));

                // With speed 50 and a range of -100 to 100, the step is round(0.5 * 100) = 50.
                // With speed 1 and a range of -10 to 10, 0.1 rounds to 0, and the next line raises
                // it to 1. Any range with a zero bound also ends up at 1.
                scope.step = Math.round(speed / 100F * distance);
                scope.step = Math.max(1, scope.step);

                // A plain MoveMode instance matches none of the three classes and keeps its name
                // unchanged.
                if(scope.getClass().equals(Absolute.class)) {
                    scope.setName(moveModeAbsolute);
                }
                else if(scope.getClass().equals(Continuous.class)) {
                    scope.setName(moveModeContinuous);
                }
                if(scope.getClass().equals(Relative.class)) {
                    scope.setName(moveModeRelative);
                }
            }
            catch (NumberFormatException e) {
                scope.step = 20;
            }

        }

    }

}
