/*
 * Plain holder for one picture of a set, the set it belongs to and its used flag.
 */
package com.norsalix.game.colorfy.model.set;

/**
 * One picture of a set (a row of TABLE_SET_RESOURCE); used is 1 once it has been handed out.
 */
public final class SetObject {
    public String objectId;
    public String setName;
    public int used;
}
