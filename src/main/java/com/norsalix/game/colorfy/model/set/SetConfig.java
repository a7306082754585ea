/*
 * Plain holder for one set's configuration: its name, its order type, whether it cycles, and the
 * csv file that names its objects.
 */
package com.norsalix.game.colorfy.model.set;

/**
 * One row of set.csv and TABLE_SET_CONFIG: a named pool of pictures, its order type ("reverse",
 * "random" or the file order), whether it starts over once used up, and the csv listing its objects.
 */
public final class SetConfig {
    public String setName;
    public String type;
    public boolean cycle;
    public String fileName;
}
