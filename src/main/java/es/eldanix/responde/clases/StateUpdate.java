package es.eldanix.responde.clases;

/**
 * Result of an update run: how many items changed and whether the update counts as done.
 */
public class StateUpdate {
  // Item properties
  int countUpdate;
  /**
   * Boxed, so callers that unbox it with getState() fail when it was built with null.
   */
  Boolean state;

  /**
   * Constructor
   *
   * @param counter: update count
   * @param state:      true/false, set if items was updated or not
   */
  public StateUpdate(int counter, Boolean state) {
    this.countUpdate = counter;
    this.state = state;
  }

  public int getCountUpdate() {
    return countUpdate;
  }

  public void setCountUpdate(int countUpdate) {
    this.countUpdate = countUpdate;
  }

  public Boolean getState() {
    return state;
  }

  public void setState(Boolean state) {
    this.state = state;
  }
}
