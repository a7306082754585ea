/*
 * Gson model pairing a modification time with a list of picture ids, serialized under the short
 * keys "a" and "b".
 */
package com.norsalix.game.colorfy.model.picture;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final public class PictureDelta {
    @SerializedName("a")
    public long modifiedTime = 0;
    @SerializedName("b")
    public List<Integer> pictureIds=null;
}
