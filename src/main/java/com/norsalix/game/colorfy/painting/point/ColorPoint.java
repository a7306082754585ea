/*
 * Holds one colored point at a position and caches its red, green and blue channels from the
 * packed color. A handler on the main looper marks the point inactive when it receives message 1.
 * The constructor posts that message after delay milliseconds, but only when pending is set.
 */
package com.norsalix.game.colorfy.painting.point;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talsaria.util.WeakHandler;

public final class ColorPoint {
    public int color;
    public Point position;
    private int delay;
    private boolean pending = false;
    private WeakHandler handler;
    private boolean started = false;
    boolean active = true;
    private double alpha = 1.0d;
    private int red;
    private int green;
    private int blue;

    public ColorPoint(Point position, int color) {
        this.position = position;

        this.color = color;
        // Color.red, green and blue each unpack one 0-255 channel a single time. For example,
        // 0xFF3366CC gives 51, 102 and 204.
        this.red = Color.red(this.color);
        this.green = Color.green(this.color);
        this.blue = Color.blue(this.color);

        this.handler = new WeakHandler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any other message is also reported as handled, but it changes nothing.
                if (msg.what == 1) {
                    active = false;
                    return true;
                }
                return true;
            }
        });
        this.started = this.pending;
        if (this.pending) {
            this.handler.sendEmptyMessageDelayed(1, this.delay);
        }
    }


}
