package com.norsalix.game.colorfy.model.picture;

import java.util.List;

/**
 * Plain holder for a modification time and a list of picture ids.
 */
final public class PictureDelta {
    public long modifiedTime = 0;
    public List<Integer> pictureIds=null;
}
