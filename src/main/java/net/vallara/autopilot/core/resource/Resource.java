/*
 * Describes one resource by its url, optional md5 checksum and path type. It is built from JSON or
 * a bare url and is passed across processes as a Parcelable. The path starts as "" and is filled
 * in later through setPath, while filePath and filePathType come from FileLocation.
 */
package net.vallara.autopilot.core.resource;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.FileLocation;
import net.vallara.autopilot.core.JsonUtils;

public class Resource extends FileLocation implements android.os.Parcelable {
    public String url = null;
    public String checksum = null;

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: path, path type, url, checksum.
     * Changing one side without the other corrupts every field after the change.
     */
    private Resource(Parcel in) {
        super(in.readString(), in.readInt());
        url = in.readString();
        checksum = in.readString();
    }

    private Resource(String url, String checksum, int pathType) {
        super("", pathType);
        this.url = url;
        this.checksum = checksum;
    }

    public static Resource fromJson(JsonObject json) {
        String url = JsonUtils.getStringValue(json, "value");
        String md5 = JsonUtils.getStringValue(json, "checksum");
        String typeName = JsonUtils.getStringValue(json, "type");
        // Path type 1: remote file, 2: local file
        int type;
        // Any type name other than "local", including "remote", maps to path type 1, so an unknown
        // type is treated as remote.
        switch (typeName) {
            case "remote":
                type = 1;
                break;
            case "local":
                type = 2;
                break;
            default:
                type = 1;
                break;
        }
        // An empty url yields null rather than a Resource, so callers must check the result.
        return TextUtils.isEmpty(url) ? null : new Resource(url, md5, type);
    }

    public static Resource fromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            return new Resource(url, "", 1);
        } else {
            return null;
        }
    }

    public final void setPath(String path) {
        filePath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeInt(filePathType);
        dest.writeString(url);
        dest.writeString(checksum);
    }
}
