/*
 * Mutable float pair used as a point or a size. The arithmetic methods change this instance in
 * place and return it for chaining, so a shared instance changes for everyone who holds it.
 */
package com.pelrafen.an.util;

import android.view.MotionEvent;

public class Pnt {

    public float x;
    public float y;

    private Pnt(){
    }

    public Pnt(float _x, float _y){
        x = _x;
        y = _y;
    }

    public Pnt(MotionEvent arg) {
        x = arg.getX();
        y = arg.getY();
    }

    /**
     * w and h read x and y back when the pair holds a width and height.
     */
    public float w() {
        return x;
    }

    public float h() {
        return y;
    }

    public Pnt plus(Pnt arg) {
        this.x += arg.x;
        this.y += arg.y;
        return this;
    }

    public Pnt minus(Pnt arg) {
        this.x -= arg.x;
        this.y -= arg.y;
        return this;
    }

    /**
     * Dividing by zero follows float rules and gives infinity or NaN, not an exception.
     */
    public Pnt div(float arg) {
        this.x /= arg;
        this.y /= arg;
        return this;
    }

    public Pnt div(Pnt arg) {
        this.x /= arg.x;
        this.y /= arg.y;
        return this;
    }

    public Pnt mult(float arg) {
        this.x *= arg;
        this.y *= arg;
        return this;
    }

    /**
     * Takes the larger of the two axis gaps, so (0,0) and (3,4) give 4; a null argument gives 0.
     */
    public static float distance(Pnt p1, Pnt p2) {
        if (p1 == null || p2 == null)
            return 0.f;
        return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
    }

    public float min() {
        return Math.min(x, y);
    }

    public float max() {
        return Math.max(x, y);
    }
}
