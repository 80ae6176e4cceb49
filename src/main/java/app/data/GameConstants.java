/*
 * Defines named numeric constants, which are implicitly public, static and final as interface
 * fields, for any class that implements or refers to this interface. Each name carries the value
 * it holds. Some values appear under more than one name: 0, 2 and 5 three times each, and 16, 18
 * and 240 twice.
 */
package app.data;

public interface GameConstants {

    byte byteConstant2 = 2;
    byte byteConstant5 = 5;
    byte byteConstantAlt2 = 2;
    int constant1 = 1;
    int constant10 = 10;
    int constant11 = 11;
    int constant12 = 12;
    int constant13 = 13;
    int constant14 = 14;
    int constant15 = 15;
    int constant16 = 16;
    int constant17 = 17;
    int constant18 = 18;
    int constant19 = 19;
    int constant2 = 2;
    int constant20 = 20;
    int constant21 = 21;
    int constant22 = 22;
    int constant23 = 23;
    int constant24 = 24;
    int constant25 = 25;
    int constant26 = 26;
    int constant27 = 27;
    int constant28 = 28;
    int constant29 = 29;
    int constant3 = 3;
    int constant30 = 30;
    int constant4 = 4;
    int constant5 = 5;
    int constant6 = 6;
    int constant7 = 7;
    int constant8 = 8;
    int constant9 = 9;
    int constant60 = 60;
    int constant500 = 500;
    int constant10000 = 10000;
    int constant100 = 100;
    int constant240 = 240;
    int constant320 = 320;
    int constant120 = 120;
    int constant160 = 160;
    int constant18Alt = 18;
    int constant16Alt = 16;
    int constant0 = 0;
    int constant0Alt = 0;
    int constant240Alt = 240;
    int constant200 = 200;
    int constant0Alt2 = 0;
    int constant48 = 48;
    int constant5Alt = 5;
    /**
     * The only negative value here.
     */
    int constantMinus11 = -11;
}
