/*
 * Holds one position in record search data: a map from source id to DataReference, a record index,
 * a direction flag, and validation events, either one shared event or one per source. setRef keeps
 * the map free of null values, and fullClone gives the copy maps of its own, so changing the
 * copy's entries leaves this object's maps alone.
 */
package zalmerio.eye.search.data.impl.records;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataRecordsRef extends SearchDataModelRef {

  private static final long serialVersionUID = -7555595065002808575L;

  protected HashMap<String, DataReference> sourcesRefs = new HashMap<>();
  /**
   * Starts at -1 until setIndex is called.
   */
  protected long index = -1;
  protected boolean forward = true;
  protected Serializable validateEvent = null;

  protected HashMap<String, Serializable> sourcesToValidateEvents;

  public void setRef(String sourceId, DataReference dr) {
    // A null reference removes the source's entry, so getRef then returns null, the same as for a
    // source that was never set.
    if (dr == null) {
      sourcesRefs.remove(sourceId);
    } else {
      sourcesRefs.put(sourceId, dr);
    }
  }

  public DataReference getRef(String sourceId) {
    return sourcesRefs.get(sourceId);
  }

  public long getIndex() {
    return index;
  }

  public void setIndex(long index) {
    this.index = index;
  }

  /**
   * Returns the live map, not a copy, so changes made through it change this object.
   */
  public HashMap getSourcesRefs() {
    return sourcesRefs;
  }

  public void setSourcesRefs(HashMap sourcesRefs) {
    this.sourcesRefs = sourcesRefs;
  }

  public boolean isForward() {
    return forward;
  }

  public void setForward(boolean forward) {
    this.forward = forward;
  }

  public Serializable getValidateEvent() {
    return validateEvent;
  }

  public void setValidateEvent(Serializable validateEvent) {
    this.validateEvent = validateEvent;
  }

  public SearchDataRecordsRef fullClone() throws CloneNotSupportedException {
    SearchDataRecordsRef ref = (SearchDataRecordsRef) clone();
    // Copies are shallow: the clone gets its own maps, but the DataReference and event objects are
    // still shared with this object.
    ref.sourcesRefs = new HashMap<>(sourcesRefs);
    // Stays null in the clone when this object never had per-source events.
    if (sourcesToValidateEvents != null) {
      ref.sourcesToValidateEvents = new HashMap<>(sourcesToValidateEvents);
    }
    return ref;
  }

  public HashMap<String, Serializable> getSourcesToValidateEvents() {
    return sourcesToValidateEvents;
  }

  public void setSourcesToValidateEvents(HashMap<String, Serializable> sourcesToValidateEvents) {
    this.sourcesToValidateEvents = sourcesToValidateEvents;
  }

  public void addSourceValidateEvent(String sourceId, Serializable validateEvent) {
    // The map is created only on the first add, so getSourcesToValidateEvents returns null until
    // then.
    if (sourcesToValidateEvents == null) {
      sourcesToValidateEvents = new HashMap<>();
    }
    sourcesToValidateEvents.put(sourceId, validateEvent);
  }
}
