/*
 * Holds one download record's state (source URL, local path, sizes, status, progress and display
 * fields) and carries it between processes: writeToParcel writes every field to a Parcel in a
 * fixed order and CREATOR reads them back in that same order. copy gives a separate instance with
 * the same values, so one holder can change its fields without touching another, and toString
 * gives a short summary for logs.
 */
package com.brabeza.library.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
  public long downloadId;
  public String url;
  public int type;
  public String path;
  public long contentSize;
  public int status;
  public String iconImgUrl;
  public String iconImgPath;
  public String label;
  public String desc;
  public String pkgName;
  public String pkgVersion;
  public String posterImgUrl;
  public String posterImgPath;
  public long lastModifiedTime;
  public boolean running;
  /**
   * Whole-number percentage; the service also stores -1 when the total size is unknown and -2 when
   * the local file is missing.
   */
  public int progressPercent;
  public long downloadedBytes;

  public static final Parcelable.Creator<DownloadItem> CREATOR
          = new Parcelable.Creator<DownloadItem>() {
    // Reads in exactly the order writeToParcel writes, with downloadedBytes and progressPercent
    // after lastModifiedTime and running last, so any new field must go at the same position in
    // both methods.
    public DownloadItem parseItem(Parcel in) {
      DownloadItem it = new DownloadItem();
      it.downloadId = in.readLong();
      it.url = in.readString();
      it.type = in.readInt();
      it.path = in.readString();
      it.contentSize = in.readLong();
      it.status = in.readInt();
      it.iconImgUrl = in.readString();
      it.iconImgPath = in.readString();
      it.label = in.readString();
      it.desc = in.readString();
      it.pkgName = in.readString();
      it.pkgVersion = in.readString();
      it.posterImgUrl = in.readString();
      it.posterImgPath = in.readString();
      it.lastModifiedTime = in.readLong();
      it.downloadedBytes = in.readLong();
      it.progressPercent = in.readInt();
      // running travels as an int: 1 means true, any other value false.
      int r = in.readInt();
      it.running = (r == 1);
      return it;
    }

    public DownloadItem[] newItemArray(int size) {
      return new DownloadItem[size];
    }

    @Override
    public DownloadItem createFromParcel(Parcel in) {
      return parseItem(in);
    }

    @Override
    public DownloadItem[] newArray(int size) {
      return newItemArray(size);
    }
  };

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  public int describeContents() {
    return 0;
  }

  /**
   * Writes all eighteen fields and ignores flags; running becomes 1 or 0.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(downloadId);
    dest.writeString(url);
    dest.writeInt(type);
    dest.writeString(path);
    dest.writeLong(contentSize);
    dest.writeInt(status);
    dest.writeString(iconImgUrl);
    dest.writeString(iconImgPath);
    dest.writeString(label);
    dest.writeString(desc);
    dest.writeString(pkgName);
    dest.writeString(pkgVersion);
    dest.writeString(posterImgUrl);
    dest.writeString(posterImgPath);
    dest.writeLong(lastModifiedTime);
    dest.writeLong(downloadedBytes);
    dest.writeInt(progressPercent);
    dest.writeInt(running ? 1 : 0);
  }

  /**
   * Strings are shared references, which cannot change because String is immutable, so later
   * assignments on the copy never reach this instance.
   */
  public DownloadItem copy() {
    DownloadItem it = new DownloadItem();
    it.downloadId = downloadId;
    it.url = url;
    it.type = type;
    it.path = path;
    it.contentSize = contentSize;
    it.status = status;
    it.iconImgUrl = iconImgUrl;
    it.iconImgPath = iconImgPath;
    it.label = label;
    it.desc = desc;
    it.pkgName = pkgName;
    it.pkgVersion = pkgVersion;
    it.posterImgUrl = posterImgUrl;
    it.posterImgPath = posterImgPath;
    it.lastModifiedTime = lastModifiedTime;
    it.running = running;
    it.progressPercent = progressPercent;
    it.downloadedBytes = downloadedBytes;
    return it;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[id=");
    sb.append(downloadId);
    sb.append(", url=");
    sb.append(url);
    sb.append(", path=");
    sb.append(path);
    sb.append(", contentSize=");
    sb.append(contentSize);
    sb.append(", status=");
    sb.append(status);
    sb.append("]");
    return sb.toString();
  }
}
