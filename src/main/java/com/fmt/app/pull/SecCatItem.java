package com.fmt.app.pull;

import java.io.Serializable;

/**
 * A category with its section, as SectionsAndCategories saves them for look-ups.
 */
public class SecCatItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String catName;
    private final int catFlag;
    private final String secName;
    private final int secFlag;

    public SecCatItem(String catName, int catFlag, String secName, int secFlag) {
        this.catName = catName;
        this.catFlag = catFlag;
        this.secName = secName;
        this.secFlag = secFlag;
    }
}
