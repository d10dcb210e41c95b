/*
 * Holds one post ID, meta key and value triple, the same three columns as a row of app_postmeta,
 * and lets it travel between Android components through a Parcel or Java serialization. The Parcel
 * constructor must read fields in the order writeToParcel writes them (int, key, value), so the
 * two change together. Equality and hash cover all three fields.
 */
package es.eldanix.responde.clases;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

public class PostMetaItem implements Parcelable, Serializable {
  /**
   * The Android framework uses this to rebuild instances from a Parcel; newArray only allocates,
   * so its entries stay null.
   */
  public static final Creator<PostMetaItem> CREATOR = new Creator<PostMetaItem>() {
    @Override
    public PostMetaItem createFromParcel(Parcel in) {
      return new PostMetaItem(in);
    }

    @Override
    public PostMetaItem[] newArray(int size) {
      return new PostMetaItem[size];
    }
  };
  /**
   * ID
   */
  private int postId;

  /**
   * META_KEY
   */
  private String metaKey;

  /**
   * META_VALUE
   */
  private String metaValue;

  public PostMetaItem(int id, String key, String value) {

    postId = id;
    metaKey = key;
    metaValue = value;
  }

  /**
   * Key-only item: the value starts null, and equals then matches it only against another null
   * value through Objects.equals.
   */
  public PostMetaItem(int id, String key) {

    postId = id;
    metaKey = key;
    metaValue = null;
  }

  /**
   * Reading out of the write order would shift the key and value into the wrong fields.
   */
  public PostMetaItem(Parcel in) {
    postId = in.readInt();
    metaKey = in.readString();
    metaValue = in.readString();
  }

  public int getPostId() {
    return postId;
  }

  public void setPostId(int id) {
    //Como es imposible que cambie el ID de un item, si ya existe
    //se ignora, sino la incluimos.
    if (this.postId == -1) {
      this.postId = id;
    }
  }

  public String getMetaKey() {
    return metaKey;
  }

  public String getMetaValue() {
    return metaValue;
  }

  public void setMetaValue(String value) {
    metaValue = value;
  }

  @Override
  public String toString() {
    return "PostMetaItem{" +
        ", postId=" + postId +
        ", metaKey='" + metaKey + '\'' +
        ", metaValue='" + metaValue + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == null)
      return false;

    boolean res = false;
    if (obj instanceof PostMetaItem) {
      PostMetaItem other = (PostMetaItem) obj;

      // The key is compared with String.equals, while the value goes through Objects.equals, so
      // two null values count as equal.
      res = postId == other.getPostId() &&
          metaKey.equals(other.getMetaKey()) &&
          Objects.equals(metaValue, other.getMetaValue());
    }

    return res;
  }

  @Override
  public int hashCode() {
    return Objects.hash(postId, metaKey, metaValue);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(getPostId());
    dest.writeString(getMetaKey());
    dest.writeString(getMetaValue());
  }

  private boolean toBoolean(int i) {
    return i != 0;
  }
}
