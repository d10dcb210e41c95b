/*
 * A mutable value object for one catalog entry. The id is fixed at construction, while title,
 * order, parent and modified date can change later. Metadata entries are added one key at a time
 * or swapped in as a whole map. The hash agrees with equals, so items can serve as keys in hash
 * maps and sets.
 */
package es.eldanix.responde.clases;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * One row of app_post with its post meta, keyed by meta key. Serializable, since it travels in the
 * "bread" extra; two items are equal when their IDs are.
 */
public class PostItem implements Serializable {
  /**
   * ID
   */
  private int id;

  /**
   * POST_TITLE
   */
  private String title;

  /**
   * POST_TYPE
   */
  private String postType;

  /**
   * POST_CONTENT
   */
  private String content;

  /**
   * GUID
   */
  private String guid;

  /**
   * MENU_ORDER
   */
  private int order;

  /**
   * POST_PARENT
   */
  private int parent;

  /**
   * POST_MODIFIED
   */
  private Date modified;

  /**
   * Starts empty rather than null, so setMetaItem works on a fresh item. Putting an existing key
   * replaces the earlier entry.
   */
  private HashMap<String, PostMetaItem> metaItems = new HashMap<>();

  public PostItem(int id) {
    this.id = id;
  }

  public PostItem(int id, String title, String postType) {
    this.id = id;
    this.title = title;
    this.postType = postType;
  }

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPostType() {
    return postType;
  }

  public String getContent() {
    return content;
  }

  public String getGuid() {
    return guid;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public int getParent() {
    return parent;
  }

  public void setParent(int parent) {
    this.parent = parent;
  }

  public Date getModified() {
    return modified;
  }

  public void setModified(Date modified) {
    this.modified = modified;
  }

  /**
   * Returns the item's own map, not a copy. A change made through it, such as removing a key,
   * shows up in the item and in anything that reads it later.
   */
  public HashMap<String, PostMetaItem> getMetaItems() {
    return metaItems;
  }

  public void setMetaItems(HashMap<String, PostMetaItem> metaItems) {
    this.metaItems = metaItems;
  }

  public void setMetaItem(String key, PostMetaItem metaItem) {
    metaItems.put(key, metaItem);
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is false for null, so equals(null) returns false. Title, content and metadata
    // play no part.
    return obj instanceof PostItem && id == ((PostItem) obj).getId();
  }

  @Override
  public int hashCode() {
    // The id itself is the hash, so equal ids give equal hashes. Example: new PostItem(5) and new
    // PostItem(5, "x", "y") act as one map key.
    return id;
  }
}
