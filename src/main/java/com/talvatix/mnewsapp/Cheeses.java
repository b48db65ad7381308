/*
 * Picks one of three backdrop drawables at random for the story detail screen.
 */
package com.talvatix.mnewsapp;

import java.util.Random;

/**
 * Placeholder backdrops for the story detail screen.
 */
public class Cheeses {

    private static final Random RANDOM = new Random();

    public static int getRandomCheeseDrawable() {
        switch (RANDOM.nextInt(3)) {
            // nextInt(3) yields only 0 to 2, so default never fires; it shares case 0 so every
            // path returns.
            default:
            case 0:
                return R.drawable.cheese_1;
            case 1:
                return R.drawable.cheese_2;
            case 2:
                return R.drawable.cheese_3;
        }
    }
}
