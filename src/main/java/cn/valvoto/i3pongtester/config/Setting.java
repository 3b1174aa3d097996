/*
 * Two mutable static score values, each starting at 2, shared process-wide.
 */
package cn.valvoto.i3pongtester.config;

public class Setting {
    public static int oneBallScore = 2;
    public static int twoBallScore = 2;

}
