package com.brabeza.library.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
  public long downloadId;
  public String url;
  public int errorCode;
  public String path;
  public long contentSize;
  public int status;
  public String mimeType;
  public String etag;
  public String label;
  public String notificationTitle;
  public String notificationDescription;
  public String destinationUri;
  public String cookieData;
  public String description;
  public long lastModifiedTime;
  public boolean running;
  public int progressPercent;
  public long downloadedBytes;

  public static final Parcelable.Creator<DownloadItem> CREATOR
          = new Parcelable.Creator<DownloadItem>() {
    public DownloadItem parseItem(Parcel in) {
      DownloadItem it = new DownloadItem();
      it.downloadId = in.readLong();
      it.url = in.readString();
      it.errorCode = in.readInt();
      it.path = in.readString();
      it.contentSize = in.readLong();
      it.status = in.readInt();
      it.mimeType = in.readString();
      it.etag = in.readString();
      it.label = in.readString();
      it.notificationTitle = in.readString();
      it.notificationDescription = in.readString();
      it.destinationUri = in.readString();
      it.cookieData = in.readString();
      it.description = in.readString();
      it.lastModifiedTime = in.readLong();
      it.downloadedBytes = in.readLong();
      it.progressPercent = in.readInt();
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

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(downloadId);
    dest.writeString(url);
    dest.writeInt(errorCode);
    dest.writeString(path);
    dest.writeLong(contentSize);
    dest.writeInt(status);
    dest.writeString(mimeType);
    dest.writeString(etag);
    dest.writeString(label);
    dest.writeString(notificationTitle);
    dest.writeString(notificationDescription);
    dest.writeString(destinationUri);
    dest.writeString(cookieData);
    dest.writeString(description);
    dest.writeLong(lastModifiedTime);
    dest.writeLong(downloadedBytes);
    dest.writeInt(progressPercent);
    dest.writeInt(running ? 1 : 0);
  }

  public DownloadItem copy() {
    DownloadItem it = new DownloadItem();
    it.downloadId = downloadId;
    it.url = url;
    it.errorCode = errorCode;
    it.path = path;
    it.contentSize = contentSize;
    it.status = status;
    it.mimeType = mimeType;
    it.etag = etag;
    it.label = label;
    it.notificationTitle = notificationTitle;
    it.notificationDescription = notificationDescription;
    it.destinationUri = destinationUri;
    it.cookieData = cookieData;
    it.description = description;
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
